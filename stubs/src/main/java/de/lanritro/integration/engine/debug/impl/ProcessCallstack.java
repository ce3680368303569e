// Stand-in for the X4 engine's ProcessCallstack: one frame of a process run, the module about to run and its state.
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public class ProcessCallstack<T> {

	private final UUID rootProcessInstanceId;
	private final UUID processInstanceId;
	private final RepositoryPath processPath;
	private final int actionId;
	private final String repository;
	private final ProcessCallstack<T> parent;
	private final T documentOnPipe;
	private final Map<String, T> variablesOnPipe;
	private final Map<String, String> placeholdersOnPipe;
	private final Map<String, String> parametersOnPipe;

	public ProcessCallstack(UUID rootProcessInstanceId, UUID processInstanceId, RepositoryPath processPath, int actionId,
			String repository, ProcessCallstack<T> parent, T documentOnPipe, Map<String, T> variablesOnPipe,
			Map<String, String> placeholdersOnPipe, Map<String, String> parametersOnPipe) {
		this.rootProcessInstanceId = rootProcessInstanceId;
		this.processInstanceId = processInstanceId;
		this.processPath = processPath;
		this.actionId = actionId;
		this.repository = repository;
		this.parent = parent;
		this.documentOnPipe = documentOnPipe;
		this.variablesOnPipe = Collections.unmodifiableMap(new LinkedHashMap<>(variablesOnPipe));
		this.placeholdersOnPipe = Collections.unmodifiableMap(new LinkedHashMap<>(placeholdersOnPipe));
		this.parametersOnPipe = Collections.unmodifiableMap(new LinkedHashMap<>(parametersOnPipe));
	}

	/** The same frame and its parents with every document mapped through the converter. */
	public static <S, T> ProcessCallstack<T> convert(ProcessCallstack<S> callstack, Function<S, T> converter) {
		if (callstack == null) {
			return null;
		}
		Map<String, T> variables = new LinkedHashMap<>();
		callstack.variablesOnPipe.forEach((name, document) -> variables.put(name, converter.apply(document)));
		T document = callstack.documentOnPipe == null ? null : converter.apply(callstack.documentOnPipe);
		return new ProcessCallstack<>(callstack.rootProcessInstanceId, callstack.processInstanceId, callstack.processPath,
				callstack.actionId, callstack.repository, convert(callstack.parent, converter), document, variables,
				callstack.placeholdersOnPipe, callstack.parametersOnPipe);
	}

	/** Same process instance and action id. */
	public boolean isSame(ProcessCallstack<?> other) {
		return processInstanceId.equals(other.processInstanceId) && actionId == other.actionId;
	}

	public UUID getRootProcessInstanceId() {
		return rootProcessInstanceId;
	}

	public UUID getProcessInstanceId() {
		return processInstanceId;
	}

	public RepositoryPath getProcessPath() {
		return processPath;
	}

	public int getActionId() {
		return actionId;
	}

	public String getRepository() {
		return repository;
	}

	public Optional<ProcessCallstack<T>> getParent() {
		return Optional.ofNullable(parent);
	}

	public Optional<T> getDocumentOnPipe() {
		return Optional.ofNullable(documentOnPipe);
	}

	public Map<String, T> getVariablesOnPipe() {
		return variablesOnPipe;
	}

	public Map<String, String> getPlaceholdersOnPipe() {
		return placeholdersOnPipe;
	}

	public Map<String, String> getParametersOnPipe() {
		return parametersOnPipe;
	}
}
