/*
 * Lets one designer user at a time debug process executions of the repository that user is bound
 * to. attach records the owner and starts a one-thread scheduler with an idle timer. The engine
 * gets a ProxyDebugHandler through getSessionFactory, and a handler that hits a breakpoint in the
 * owner's repository opens a DebugSession and pushes the callstack into a shared queue. The owner
 * long-polls that queue, which also renews the timer. detach or the timer runs forceDetach, which
 * clears owner, queue, scheduler and sessions; the lock guards owner, scheduler and timer.
 */
package de.lanritro.x4.server.designer.access.debug;

import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.debug.impl.DebugResultCallback;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.designer.access.auth.DesignerAuthenticationMetadata;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.designer.access.exception.DebugException;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

public class AttachedProcessDebugger {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final AttachedProcessDebugger INSTANCE = new AttachedProcessDebugger();
    private DebugSessionRepository sessionRepository = new DebugSessionRepository();

    /**
     * Filled by handler threads and drained by the owner's polls; unbounded, and emptied on every
     * forced detach.
     */
    private BlockingQueue<ProcessCallstack<X4Document>> breakpointEvents = new LinkedBlockingQueue<>();

    /**
     * Created by attach and set back to null by forceDetach; a null owner means nobody is
     * attached.
     */
    private ScheduledExecutorService scheduledService;
    private ScheduledFuture<?> detachAfterTimeoutTask;
    private DesignerAuthenticationMetadata owner;
    private ReentrantLock lock = new ReentrantLock();
    private volatile Set<Breakpoint> breakpoints = ConcurrentHashMap.newKeySet();
    
    public Set<Breakpoint> getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(List<Breakpoint> breakpoints) {
        // A fresh concurrent set is filled first and then swapped in, so handler threads reading
        // the volatile field see the old set or the complete new one, never a half-filled one.
        Set<Breakpoint> copy = ConcurrentHashMap.newKeySet();
        copy.addAll(breakpoints);
        this.breakpoints = copy;
    }

    private AttachedProcessDebugger() {
    }

    public Collection<DebugSession> getDebugSessions() {
        return sessionRepository.getDebugSessions();
    }

    public Optional<DebugSession> findDebugSession(UUID sessionId) {
        return sessionRepository.getDebugSession(sessionId);
    }

    /**
     * Long poll for the owner only. Each call resets the idle timer to 30 s, and the wait itself
     * lasts at most 10 s. Returns empty for a non-owner, on timeout, on interruption or when a
     * detach cancels the poll.
     */
    public Optional<ProcessCallstack<X4Document>> waitForNextBreakpointNotification(DesignerAuthenticationMetadata owner) {

        Future<ProcessCallstack<X4Document>> waitForNextBreakpoint = null;
        lock.lock();
        try {
            // A non-owner or a detached debugger leaves the future null and gets an empty result
            // at once.
            if (this.owner != null && this.owner.equals(owner)) {
                if (detachAfterTimeoutTask != null) {
                    // Cancelling before rescheduling keeps one pending timer. Example: attach at 0
                    // s sets the timer to 60 s; a poll at 20 s replaces it with one at 50 s.
                    detachAfterTimeoutTask.cancel(true);
                }
                // The pool has one thread, so polls and the timer task run one after another on
                // it.
                waitForNextBreakpoint = scheduledService.submit(() -> breakpointEvents.poll(10, TimeUnit.SECONDS));
                detachAfterTimeoutTask = scheduledService.schedule(this::forceDetach, 30, TimeUnit.SECONDS);
            }
        } finally {
            lock.unlock();
        }

        if (waitForNextBreakpoint == null) {
            return Optional.empty();
        }

        try {
            // poll yields null after its 10 s timeout, which becomes an empty result.
            return Optional.ofNullable(waitForNextBreakpoint.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (ExecutionException e) {
            // shutdownNow interrupts a poll already running; its InterruptedException arrives here
            // wrapped and counts as no event.
            if (e.getCause() instanceof InterruptedException) {
                return Optional.empty();
            }
            throw new DebugException(e.getMessage(), e);
        } catch (CancellationException e) {
            // forceDetach cancels a poll that was still queued; it counts as no event.
            return Optional.empty();
        }
    }

    public boolean attach(DesignerAuthenticationMetadata owner) {
        lock.lock();
        try {
            // A second attach is refused while anyone, the same owner included, is attached.
            if (this.owner != null) {
                return false;
            }
            this.owner = owner;
            scheduledService = Executors.newScheduledThreadPool(1);
            // The first idle period is one minute; each later poll shortens it to 30 s.
            detachAfterTimeoutTask = scheduledService.schedule(this::forceDetach, 1l, TimeUnit.MINUTES);
            return true;
        } finally {
            lock.unlock();
        }
    }

    public boolean detach(DesignerAuthenticationMetadata owner) {
        lock.lock();
        try {
            // Detaching when nobody is attached counts as success.
            if (this.owner == null) {
                return true;
            }
            if (!this.owner.equals(owner)) {
                return false;
            }
            // forceDetach takes the lock again, which the reentrant lock permits while detach
            // holds it.
            forceDetach();
            return true;
        } finally {
            // Only when nobody is or stays attached: a refused caller leaves the owner's breakpoints.
            if (this.owner == null) {
                breakpoints.clear();
            }
            lock.unlock();
        }
    }

    /**
     * Called from detach while the lock is held, which the reentrant lock allows, and from the
     * scheduler's timer. Drops queued events, cancels queued polls so that their callers return,
     * and detaches and removes every registered session.
     */
    public void forceDetach() {
        lock.lock();
        try {
            owner = null;
            if (scheduledService != null) {
                // shutdownNow interrupts the running task and returns the ones never started. The
                // pool queues its tasks as futures, so the cast holds, and cancelling them
                // releases callers blocked in get.
                scheduledService.shutdownNow().forEach(task -> ((Future<?>) task).cancel(false));
                scheduledService = null;
            }
            detachAfterTimeoutTask = null;
            breakpointEvents.clear();
            // Sessions are detached and removed while the lock is still held.
            forEachManagedSession(this::close);
        } finally {
            lock.unlock();
        }
    }

    public boolean isAttached() {
        return getOwner().isPresent();
    }

    /**
     * False when detached or when another user owns the debugger.
     */
    public boolean isAttachedTo(DesignerAuthenticationMetadata user) {
        return getOwner()
                .filter(user::equals)
                .isPresent();
    }

    private void close(DebugSession debugSession) {
        // The session is detached before it leaves the repository.
        debugSession.detach();
        sessionRepository.removeDebugSession(debugSession.getId());
    }

    private Optional<DesignerAuthenticationMetadata> getOwner() {
        lock.lock();
        try {
            return Optional.ofNullable(owner);
        } finally {
            lock.unlock();
        }
    }

    private void forEachManagedSession(Consumer<DebugSession> execute) {
        sessionRepository.getDebugSessions().stream().forEach(execute);
    }


    /**
     * Each call gives a new handler, so each one tracks at most one root process instance.
     */
    public DebugHandler getSessionFactory() {
        return new ProxyDebugHandler();
    }

    private class ProxyDebugHandler implements DebugHandler {

        /**
         * Every handler has its own attachment, which feeds documents into DocumentCache.
         */
        private final ProcessDebugAttachment processDebugAttachment = new ProcessDebugAttachment(DocumentCache.INSTANCE::addDocument);
        /**
         * Null until this handler opens a session; from then on it holds that root process
         * instance id.
         */
        private UUID sessionId;

        @Override
        public Optional<DebugResultCallback> handleExecution(ProcessCallstack<X4Document> callstack) {

            // A handler bound to one root instance throws when it sees a different one.
            if (sessionId != null && !sessionId.equals(callstack.getRootProcessInstanceId())) {
                // This should never happen (but who knows?)
                throw new DebugException("A session id should never change.");
            }
            Optional<DebugSession> debugSession = sessionRepository.getDebugSession(callstack.getRootProcessInstanceId());
            String path = callstack.getProcessPath().toRepositoryPathString();
            Breakpoint b = new Breakpoint(path, callstack.getActionId());
            // Membership depends on Breakpoint equality of repository path and action id.
            boolean isBreakpoint = breakpoints.contains(b);

            // Once a session exists, every step goes to the attachment, but only breakpoint steps
            // are queued for the owner.
            if (debugSession.isPresent()) {
                // Debugging of this session already enabled
                if (isBreakpoint) {
                    breakpointEvents.add(callstack);
                }
                return processDebugAttachment.handleExecution(callstack);
            }

            // A session opens only when the step is a breakpoint in the owner's repository;
            // otherwise nothing is recorded and the result is empty.
            if (isAttachedToRepository(callstack.getRepository()) && isBreakpoint) {
                // Attach to this session, because a breakpoint was hit
                breakpointEvents.add(callstack);
                sessionId = callstack.getRootProcessInstanceId();
                // The session gets the owner and the breakpoint set current at this moment.
                DebugSession attachedProcessDebugSession = new DebugSession(callstack.getRootProcessInstanceId(),
                        breakpoints,
                        processDebugAttachment,
                        owner);
                sessionRepository.addDebugSession(attachedProcessDebugSession);
                return processDebugAttachment.handleExecution(callstack);
            }

            // Do nothing
            return Optional.empty();
        }

        private boolean isAttachedToRepository(String repository) {
            // False when detached, since the owner lookup is empty.
            return getOwner()
                    .map(DesignerAuthenticationMetadata::getRepository)
                    .filter(repository::equals)
                    .isPresent();
        }

        @Override
        public void close() {
            // Closes only this handler's own session, if it opened one and that session is still
            // registered.
            Optional
                    .ofNullable(sessionId)
                    .flatMap(sessionRepository::getDebugSession)
                    .ifPresent(AttachedProcessDebugger.this::close);
        }
    }
}
