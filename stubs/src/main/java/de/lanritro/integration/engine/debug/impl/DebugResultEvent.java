// Stand-in for the X4 engine's DebugResultEvent: the outcome of one module of a process run.
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.x4.server.shared.debug.DebugExecutionResult.Status;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Optional;
import java.util.function.Function;

public class DebugResultEvent<T> {

	private final ProcessCallstack<T> callstack;
	private final T document;
	private final String exceptionMessage;
	private final Status status;
	private final long executionDuration;

	public DebugResultEvent(ProcessCallstack<T> callstack, T document, String exceptionMessage, Status status,
			long executionDuration) {
		this.callstack = callstack;
		this.document = document;
		this.exceptionMessage = exceptionMessage;
		this.status = status;
		this.executionDuration = executionDuration;
	}

	/** The same event with its callstack and document mapped through the converter. */
	public static <S, T> DebugResultEvent<T> convert(DebugResultEvent<S> event, Function<S, T> converter) {
		return new DebugResultEvent<>(ProcessCallstack.convert(event.callstack, converter),
				event.document == null ? null : converter.apply(event.document), event.exceptionMessage, event.status,
				event.executionDuration);
	}

	public ProcessCallstack<T> getCallstack() {
		return callstack;
	}

	public RepositoryPath getProcessPath() {
		return callstack.getProcessPath();
	}

	public int getActionId() {
		return callstack.getActionId();
	}

	public Optional<T> getDocument() {
		return Optional.ofNullable(document);
	}

	public Optional<String> getExceptionMessage() {
		return Optional.ofNullable(exceptionMessage);
	}

	public Status getStatus() {
		return status;
	}

	/** Milliseconds. */
	public long getExecutionDuration() {
		return executionDuration;
	}
}
