/*
 * Hands control between two threads that share one ReentrantLock: the process thread, which passes
 * each module's callstack to handleExecution and its result to the returned callback, and the
 * debugger thread, which calls resume, stepOver, stepInto and waitForNextResult. At a stop, the
 * process thread publishes the callstack, sets debugThreadState to CONTINUE, signals, and waits
 * until processThreadState turns CONTINUE. The debugger sets processThreadState, resets
 * debugThreadState to HALT, and waits for the next stop. Each change builds a new
 * ProcessDebugState holding results converted by documentConverter. terminate makes the process
 * thread throw DebugException, while detach lets it run on without stopping.
 */
package de.lanritro.x4.server.designer.access.debug;

import de.lanritro.integration.engine.debug.impl.DebugResultCallback;
import de.lanritro.integration.engine.debug.impl.DebugResultEvent;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.designer.access.exception.DebugException;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.EnumSet;
import java.util.Optional;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProcessDebugAttachment {

	private enum ThreadState {
		HALT, CONTINUE
	}

	private enum State {
		ATTACHING, ATTACHED, TERMINATING, TERMINATED, DETACHED
	}

	private enum Behavior {
		STEP_OVER, STEP_INTO, STEP_RETURN, CONTINUE
	}

	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * The process thread waits here until processThreadState is CONTINUE.
	 */
	private final Condition haltCondition = lock.newCondition();
	/**
	 * The debugger thread waits here until debugThreadState is CONTINUE.
	 */
	private final Condition debuggerContinueCondition = lock.newCondition();
	private final Function<X4Document, X4DocumentReference> documentConverter;

	/**
	 * Starts at HALT, so a waitForNextResult made before the first stop blocks until the process
	 * reaches it.
	 */
	private ThreadState debugThreadState = ThreadState.HALT;
	/**
	 * Reset to HALT after each wake-up, so one continue lets the process past exactly one stop.
	 */
	private ThreadState processThreadState = ThreadState.HALT;
	private State state = State.ATTACHING;
	/**
	 * Starts at CONTINUE, so until a step is requested the process stops only at its start and at
	 * breakpoints.
	 */
	private Behavior behavior = Behavior.CONTINUE;
	private ProcessDebugState stateObject = new ProcessDebugState();


	public ProcessDebugAttachment(Function<X4Document, X4DocumentReference> documentConverter) {
		this.documentConverter = documentConverter;
	}

	/**
	 * Returns the result callback while attached. It returns empty once terminated or detached, or
	 * when interrupted, in which case the interrupt flag is restored.
	 */
	public Optional<DebugResultCallback> handleExecution(ProcessCallstack<X4Document> currentCallstack) {
		lock.lock();
		try {

			// The first module after attach moves the attachment from ATTACHING to ATTACHED, which
			// step and resume calls require.
			if (isNotTerminatedOrDetached() && state == State.ATTACHING) {
				state = State.ATTACHED;
			}

			// Terminated while the process ran between stops: abort at this module.
			if (state == State.TERMINATING) {
				continueAllWithState(State.TERMINATED);
				throw new DebugException("Debugger terminated process exectution");
			}

			if (isNotTerminatedOrDetached()) {
				if (shouldWait(currentCallstack, stateObject)) {
					// await inside releases the lock, so debugger calls can run while this thread
					// is stopped.
					waitForBreakpointContinue(currentCallstack);
					// terminate may have been called during the wait; it wakes this thread with
					// TERMINATING, so the check is repeated here.
					if (state == State.TERMINATING) {
						continueAllWithState(State.TERMINATED);
						throw new DebugException("Debugger terminated process exectution");
					}
				}
				return Optional.of(this::handleEvent);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			lock.unlock();
		}
		return Optional.empty();
	}

	public ProcessDebugState getDebugState() {
		return stateObject;
	}

	/**
	 * Only a detached attachment is reattached. Resetting debugThreadState to HALT makes the next
	 * waitForNextResult wait for a new stop. In any other state apart from TERMINATING, nothing
	 * changes.
	 */
	public void attach() {
		lock.lock();
		try {
			if (state == State.TERMINATING) {
				throw new DebugException("Debugger was already terminated and killed the processes execution");
			}
			if (state == State.DETACHED) {
				state = State.ATTACHING;
				debugThreadState = ThreadState.HALT;
			}
		} finally {
			lock.unlock();
		}
	}

	public void terminate() {
		lock.lock();
		try {
			// Results are dropped along with the callstack. Both threads are released, and the
			// process thread throws at its current or next stop.
			stateObject = new ProcessDebugState();
			continueAllWithState(State.TERMINATING);
		} finally {
			lock.unlock();
		}
	}

	public void detach() {
		lock.lock();
		try {
			// Keeps the results but drops the callstack. Once DETACHED, shouldWait is no longer
			// consulted, so the process runs to its end.
			stateObject = stateObject.changeCallstack(null);
			continueAllWithState(State.DETACHED);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Blocks until the process stops again, or the attachment is detached or terminated, then
	 * returns the state at that moment.
	 */
	public ProcessDebugState resume() throws InterruptedException {
		return continueProcessExecutionWithBehavior(Behavior.CONTINUE);
	}

	/**
	 * Lets the process go on without waiting for the next stop; debugThreadState is left
	 * unchanged.
	 */
	public void resumeNonBlocking() {
		lock.lock();
		try {
			if (state == State.ATTACHED) {
				behavior = Behavior.CONTINUE;
				processThreadState = ThreadState.CONTINUE;
				this.haltCondition.signalAll();
			} else if (state == State.DETACHED || state == State.TERMINATING) {
				stateObject = stateObject.changeCallstack(null);
			} else {
				// Reached while still ATTACHING (before the first stop) or after TERMINATED.
				throw new IllegalStateException();
			}
		} finally {
			lock.unlock();
		}
	}

	public ProcessDebugState stepOver() throws InterruptedException {
		return continueProcessExecutionWithBehavior(Behavior.STEP_OVER);
	}

	public ProcessDebugState stepInto() throws InterruptedException {
		return continueProcessExecutionWithBehavior(Behavior.STEP_INTO);
	}

	/**
	 * On detach or termination, the callstack is cleared so the caller sees no current stop. An
	 * interrupt detaches the attachment, which releases the process thread, and then rethrows.
	 */
	public ProcessDebugState waitForNextResult() throws InterruptedException {
		lock.lock();
		try {
			while (debugThreadState == ThreadState.HALT) {
				debuggerContinueCondition.await();
			}
			if (isTerminatedOrDetached()) {
				stateObject = stateObject.changeCallstack(null);
			}

			return stateObject;
		} catch (InterruptedException e) {
			detach();
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs on the process thread after a module. During a step, if the finished module is the
	 * parent of the current stop, meaning the child has returned, the process stops again before
	 * the result is recorded. The result's documents then go through documentConverter.
	 */
	private void handleEvent(DebugResultEvent<X4Document> info) {
		lock.lock();
		try {
			if (shouldWaitAtStepReturn(info)) {
				waitForBreakpointContinue(info.getCallstack());
			}

			DebugResultEvent<X4DocumentReference> event = DebugResultEvent.convert(info, documentConverter);

			stateObject = stateObject.changeResult(event);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The caller must hold the lock. The debugger is signalled only if it is waiting. Setting
	 * processThreadState back to HALT after waking uses up the permission, so the next stop waits
	 * again.
	 */
	private void waitForBreakpointContinue(ProcessCallstack<X4Document> callstack) throws InterruptedException {
		stateObject = stateObject.changeCallstack(ProcessCallstack.convert(callstack, documentConverter));

		if (debugThreadState == ThreadState.HALT) {
			debugThreadState = ThreadState.CONTINUE;
			debuggerContinueCondition.signalAll();
		}
		while (processThreadState == ThreadState.HALT) {
			haltCondition.await();
		}
		processThreadState = ThreadState.HALT;
	}


	/**
	 * behavior is set before signalling, so the process thread's next shouldWait sees it. The
	 * process thread cannot reacquire the lock until await releases it, so it finds
	 * debugThreadState already at HALT when it publishes the next stop.
	 */
	private ProcessDebugState continueProcessExecutionWithBehavior(Behavior executionBehavior) throws InterruptedException {
		lock.lock();
		try {
			if (state == State.ATTACHED) {
				behavior = executionBehavior;
				processThreadState = ThreadState.CONTINUE;
				this.haltCondition.signalAll();
				debugThreadState = ThreadState.HALT;
				while (debugThreadState == ThreadState.HALT) {
					debuggerContinueCondition.await();
				}
			} else if (state == State.DETACHED || state == State.TERMINATING) {
				// With nothing to continue, this returns at once with no callstack.
				stateObject = stateObject.changeCallstack(null);
			} else {
				throw new IllegalStateException();
			}
			return stateObject;
		} catch (InterruptedException e) {
			detach();
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Setting both flags to CONTINUE lets waiters on either condition leave their loops. The lock
	 * is reentrant, so callers already holding it can call this.
	 */
	private void continueAllWithState(State state) {
		lock.lock();
		try {
			this.state = state;
			processThreadState = ThreadState.CONTINUE;
			debugThreadState = ThreadState.CONTINUE;
			this.haltCondition.signalAll();
			this.debuggerContinueCondition.signalAll();
		} finally {
			lock.unlock();
		}
	}


	/**
	 * Modules with action id 10000 or higher never stop. Any other module stops at the very start
	 * (no callstack and no results of visible modules yet), when the step rule matches, or at a
	 * breakpoint.
	 */
	private boolean shouldWait(ProcessCallstack<X4Document> currentCallstack, ProcessDebugState state) {
		return isNotSpecialInvisibleModule(currentCallstack) && (isProcessStarting(state) ||
			isStepOver(currentCallstack, state) ||
			isStepInto(currentCallstack, state) ||
			isBreakpoint(currentCallstack));

	}

	private boolean isNotSpecialInvisibleModule(ProcessCallstack<?> callstack) {
		// For example, action id 9999 can stop, while 10000 never does.
		return callstack.getActionId() < 10000;
	}

	/**
	 * True when there has been no stop yet and every recorded result comes from a module with id
	 * 10000 or higher, including when there are no results at all.
	 */
	private boolean isProcessStarting(ProcessDebugState state) {
		return state.getCallstack().isEmpty() && state.getResults().stream()
			.map(DebugResultEvent::getCallstack)
			.noneMatch(this::isNotSpecialInvisibleModule);
	}

	/**
	 * Compares process paths with the last stop. For example, if the last stop was in process P, a
	 * module in a child process whose parent path is P stops, as does a module in P itself or in
	 * P's parent.
	 */
	private boolean isStepInto(ProcessCallstack<X4Document> callstack, ProcessDebugState state) {
		Optional<RepositoryPath> lastCallstackElement = state.getCallstack().map(ProcessCallstack::getProcessPath);

		boolean isSameProcess = lastCallstackElement
			.filter(callstack.getProcessPath()::equals)
			.isPresent();

		boolean isChildProcess = callstack.getParent()
			.map(ProcessCallstack::getProcessPath)
			.filter(e -> lastCallstackElement.filter(e::equals).isPresent())
			.isPresent();

		boolean isParentProcess = state.getCallstack()
			.flatMap(ProcessCallstack::getParent)
			.map(ProcessCallstack::getProcessPath)
			.filter(callstack.getProcessPath()::equals)
			.isPresent();

		return behavior == Behavior.STEP_INTO && (isChildProcess || isSameProcess || isParentProcess);
	}

	/**
	 * Unlike a step into, a module in a child process does not stop here, so called subprocesses
	 * run through.
	 */
	private boolean isStepOver(ProcessCallstack<X4Document> callstack, ProcessDebugState state) {
		Optional<RepositoryPath> lastCallstackElement = state.getCallstack().map(ProcessCallstack::getProcessPath);

		boolean isSameProcess = lastCallstackElement
			.filter(callstack.getProcessPath()::equals)
			.isPresent();

		boolean isParentProcess = state.getCallstack()
			.flatMap(ProcessCallstack::getParent)
			.map(ProcessCallstack::getProcessPath)
			.filter(callstack.getProcessPath()::equals)
			.isPresent();

		return behavior == Behavior.STEP_OVER && (isSameProcess || isParentProcess);
	}

	/**
	 * Compares with isSame against the parent of the current stop's callstack. For example, after
	 * stepping into child C called from module M, the result event of M matches.
	 */
	private boolean shouldWaitAtStepReturn(DebugResultEvent<X4Document> info) {
		boolean isStepReturn = stateObject.getCallstack()
			.flatMap(ProcessCallstack::getParent)
			.filter(info.getCallstack()::isSame)
			.isPresent();

		return EnumSet.of(Behavior.STEP_INTO, Behavior.STEP_OVER, Behavior.STEP_RETURN).contains(behavior) && isStepReturn;
	}

	/**
	 * The key is the project joined with its segments. For example, project "demo" with segments a
	 * and b gives "demo/a/b", and with no segments it gives "demo/".
	 */
	private boolean isBreakpoint(ProcessCallstack<X4Document> moduleInformation) {
		String projectSegments = moduleInformation.getProcessPath().getProjectSegments()
			.stream()
			.collect(Collectors.joining("/"));
		String processPath = String.join("/", moduleInformation.getProcessPath().getProject(), projectSegments);
		Breakpoint breakpoint = new Breakpoint(processPath, moduleInformation.getActionId());

		return AttachedProcessDebugger.INSTANCE.getBreakpoints().contains(breakpoint) ||
			debugSessionContainsBreakpoint(moduleInformation, breakpoint);
	}

	private boolean debugSessionContainsBreakpoint(ProcessCallstack<X4Document> moduleInformation, Breakpoint breakpoint) {
		// The session is looked up by the root process instance id, first among attached sessions,
		// then among sessions started by ProcessDebugger.
		Optional<DebugSession> session = AttachedProcessDebugger.INSTANCE.findDebugSession(moduleInformation.getRootProcessInstanceId())
			.or(() -> ProcessDebugger.INSTANCE.findDebugSession(moduleInformation.getRootProcessInstanceId()));
		if (session.isPresent()) {
			return session.get().getBreakpoints().contains(breakpoint);
		} else {
			return false;
		}
	}


	/**
	 * Takes the lock, which is reentrant, so this is also called from methods that already hold
	 * it.
	 */
	private boolean isNotTerminatedOrDetached() {
		lock.lock();
		try {
			return state != State.TERMINATING && state != State.TERMINATED && state != State.DETACHED;
		} finally {
			lock.unlock();
		}
	}

	private boolean isTerminatedOrDetached() {
		return !isNotTerminatedOrDetached();
	}
}
