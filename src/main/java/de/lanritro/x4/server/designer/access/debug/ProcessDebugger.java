/*
 * Starts debug runs of a repository process. newDebugSession builds a process engine for the path,
 * attaches a ProcessDebugAttachment through ProxyDebugHandler, and registers a DebugSession under
 * the engine context id. It then runs the engine on DebugThreadPool. When the engine closes its
 * handler, the session is removed from the repository and detached, which releases any waiting
 * debugger call.
 */
package de.lanritro.x4.server.designer.access.debug;

import com.google.common.base.Strings;

import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.debug.impl.DebugResultCallback;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.designer.access.auth.DesignerAuthenticationMetadataProvider;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.designer.access.exception.DebugSessionCannotStartException;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

public class ProcessDebugger {

	public final static ProcessDebugger INSTANCE = new ProcessDebugger();

	/**
	 * Sessions expire after 20 minutes without access.
	 */
	private final DebugSessionRepository sessionRepository = new DebugSessionRepository(20, TimeUnit.MINUTES);

	private ProcessDebugger() {
	}

	public Collection<DebugSession> getDebugSessions() {
		return sessionRepository.getDebugSessions();
	}

	public Optional<DebugSession> findDebugSession(UUID sessionId) {
		return sessionRepository.getDebugSession(sessionId);
	}

	/**
	 * Throws for paths that are not processes, and DebugSessionCannotStartException when the
	 * engine reports an init error; in both cases nothing is registered. The session is stored
	 * before the engine is submitted, so the handler's close can always find it while the engine
	 * runs.
	 */
	public DebugSession newDebugSession(RepositoryPath processPath, List<Breakpoint> breakpoints, HttpServletRequest request) {
		if (!processPath.getFileType().isProcess()) {
			throw new IllegalArgumentException("Repository path is not a process.");
		}

		// Results carry document references from DocumentCache rather than the documents
		// themselves.
		ProcessDebugAttachment processDebugAttachment = new ProcessDebugAttachment(DocumentCache.INSTANCE::addDocument);
		X4engine processEngine = createProcessEngineAndAttachDebugger(processPath, processDebugAttachment);

		// The session id is the engine context id, the same id that ProxyDebugHandler uses to find
		// the session on close.
		DebugSession debugSession = new DebugSession(processEngine.getEngineContext().getId(), breakpoints, processDebugAttachment, new DesignerAuthenticationMetadataProvider(request).get());
		sessionRepository.addDebugSession(debugSession);

		DebugThreadPool.INSTANCE.submit(processEngine::execute);

		return debugSession;
	}

	private X4engine createProcessEngineAndAttachDebugger(RepositoryPath processPath, ProcessDebugAttachment processDebugAttachment) {
		// The process starts with no input document.
		X4Document input = null;
		X4engine newProcessEngine = X4engineFactory.createProcessInstance(
			processPath.getRepository(),
			processPath.toRepositoryPathString(),
			null,
			new Hashtable<>(),
			input,
			null);

		if (!Strings.isNullOrEmpty(newProcessEngine.getEngineInitError())) {
			throw new DebugSessionCannotStartException(newProcessEngine.getEngineInitError());
		}

		if (processPath.isPrivateFile()) {
			fixProcessStackForPrivateProcessDebugging(newProcessEngine, processPath);
		}

		newProcessEngine.setDebugHandler(new ProxyDebugHandler(newProcessEngine.getEngineContext().getId(), processDebugAttachment));

		return newProcessEngine;
	}

	/**
	 * Walks parent paths from the nearest outward and skips those that are not processes. For
	 * example, private P under process Q under a folder gives the stack [Q, P], and one ".0[1]" is
	 * appended to the parent stack path.
	 */
	private void fixProcessStackForPrivateProcessDebugging(X4engine engine, RepositoryPath processPath) {
		LinkedList<String> processStack = new LinkedList<>();
		StringBuilder processStackPath = new StringBuilder(engine.getEngineContext().getParentStackPath());

		processStack.addFirst(processPath.toRepositoryPathString());
		for (Optional<RepositoryPath> parentPath = processPath.getParentProcess(); parentPath.isPresent(); parentPath = parentPath.get().getParentProcess()) {

			if (parentPath.get().getFileType().isProcess()) {
				processStack.addFirst(parentPath.get().toRepositoryPathString());
				processStackPath.append(".0[1]");
			}
		}

		engine.getEngineContext().setParentStackPath(processStackPath.toString());
		// The engine's stack is replaced instead of extended.
		engine.getEngineContext().getProcessStack().clear();
		engine.getEngineContext().getProcessStack().addAll(processStack);
	}


	/**
	 * Passes each callstack to the attachment and ties the engine's close to the session.
	 */
	private class ProxyDebugHandler implements DebugHandler {

		private final ProcessDebugAttachment attachment;
		private final UUID sessionId;

		public ProxyDebugHandler(UUID sessionId, ProcessDebugAttachment attachment) {
			this.attachment = attachment;
			this.sessionId = sessionId;
		}

		@Override
		public Optional<DebugResultCallback> handleExecution(ProcessCallstack<X4Document> callstack) {
			return attachment.handleExecution(callstack);
		}

		@Override
		public void close() {
			// If the session has already expired from the repository, nothing is detached here.
			sessionRepository.getDebugSession(sessionId)
				.ifPresent(this::close);
		}

		private void close(DebugSession debugSession) {
			sessionRepository.removeDebugSession(debugSession.getId());
			debugSession.detach();
		}
	}
}
