/*
 * Wraps one process debug attachment together with its id, owner, breakpoints and a running record
 * of what has been debugged. The blocking operations (attach, stepInto, stepOver, resume) wait on
 * the attachment, add the returned state to the session status and hand it back. Detach, terminate
 * and resumeNonBlocking pass straight through and record nothing. A session counts as open while
 * the attachment's debug state still has a callstack.
 */
package de.lanritro.x4.server.designer.access.debug;

import de.lanritro.integration.engine.debug.impl.DebugResultEvent;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.x4.server.designer.access.auth.DesignerAuthenticationMetadata;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoints;
import de.lanritro.x4.server.designer.access.exception.DebugException;
import de.lanritro.x4.server.shared.debug.DebugDocumentReference;
import de.lanritro.x4.server.shared.debug.DebugExecutionResult;
import de.lanritro.x4.server.shared.debug.DebugProcessCallstack;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugSessionExecutionInformation;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugStateResponse;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DebugSession
{
    private final ProcessDebugAttachment processDebugAttachment;
    private final UUID sessionId;
    private final DesignerAuthenticationMetadata owner;

    /**
     * Holds the latest callstack and the history of every step result; only addDebugSessionStatus
     * writes to it.
     */
    private DebugSessionExecutionInformation sessionStatus = new DebugSessionExecutionInformation();
    /**
     * A concurrent set, so request threads can add and remove entries at the same time. It is
     * volatile because setBreakpoints swaps in a whole new set, and readers must see the new
     * reference.
     */
    private volatile Set<Breakpoint> breakpoints = ConcurrentHashMap.newKeySet();

    public DebugSession(final UUID sessionId, final Collection<Breakpoint> breakpoints,
            final ProcessDebugAttachment processAttachment, final DesignerAuthenticationMetadata owner)
    {
        // The given collection is copied, so later changes to it do not reach the session.
        this.breakpoints.addAll(breakpoints);
        this.processDebugAttachment = processAttachment;
        this.owner = owner;
        this.sessionId = sessionId;
        sessionStatus.setSessionId(sessionId);

    }

    public void detach()
    {
        processDebugAttachment.detach();
    }

    public void terminate()
    {
        this.processDebugAttachment.terminate();
    }

    public ProcessDebugState stepInto()
    {
        try
        {
            final ProcessDebugState result = processDebugAttachment.stepInto();
            addDebugSessionStatus(result);
            return result;
        }
        catch (final InterruptedException e)
        {
            // Restores the interrupt flag before wrapping the interruption in the unchecked
            // DebugException, so callers further up can still see it; the other blocking methods
            // do the same.
            Thread.currentThread().interrupt();
            throw new DebugException(e.getMessage(), e);
        }
    }

    public ProcessDebugState stepOver()
    {
        try
        {
            final ProcessDebugState result = processDebugAttachment.stepOver();
            addDebugSessionStatus(result);
            return result;
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new DebugException(e.getMessage(), e);
        }
    }

    public UUID getId()
    {
        return sessionId;
    }

    public DesignerAuthenticationMetadata getOwner()
    {
        return owner;
    }

    public DebugSessionExecutionInformation getSessionStatus()
    {
        return sessionStatus;
    }

    public ProcessDebugState resume()
    {
        try
        {
            final ProcessDebugState result = processDebugAttachment.resume();
            addDebugSessionStatus(result);
            return result;
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new DebugException(e.getMessage(), e);
        }
    }

    public void resumeNonBlocking()
    {
        processDebugAttachment.resumeNonBlocking();
    }

    public ProcessDebugState attach()
    {
        // Attaching alone yields no state; the wait that follows blocks until the attachment
        // produces its next result.
        processDebugAttachment.attach();

        try
        {
            final ProcessDebugState result = processDebugAttachment.waitForNextResult();
            addDebugSessionStatus(result);
            return result;
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new DebugException(e.getMessage(), e);
        }
    }

    public List<DebugResultEvent<X4DocumentReference>> getResults()
    {
        return processDebugAttachment.getDebugState().getResults();
    }

    public ProcessCallstack<X4DocumentReference> getCallstack()
    {
        // Throws once the debug state has no callstack, the same condition that isSessionOpen
        // reports as closed.
        return processDebugAttachment.getDebugState().getCallstack().orElseThrow(
                () -> new IllegalStateException("Session is already closed."));
    }

    public boolean isSessionClosed()
    {
        return !isSessionOpen();
    }

    public boolean isSessionOpen()
    {
        return this.processDebugAttachment.getDebugState().getCallstack().isPresent();
    }

    /**
     * The callstack has to be stored before the result is mapped, because mapToDebugStateResponse
     * copies sessionStatus.getCallstack(). Swapping the two steps would pair each step with the
     * previous callstack. A state without a last result only updates the callstack.
     */
    private void addDebugSessionStatus(final ProcessDebugState response)
    {
        this.sessionStatus
                .setCallstack(
                        response.getCallstack().map(this::mapToDebugProcessCallstack).orElse(null));

        response.getLastResult().ifPresent(r -> sessionStatus.getDebuggedSteps()
                .add(mapToDebugStateResponse(r)));
    }

    /**
     * Recurses through parent frames; a frame without a parent ends the chain with null.
     */
    private DebugProcessCallstack mapToDebugProcessCallstack(
            final ProcessCallstack<X4DocumentReference> processCallstack)
    {
        return new DebugProcessCallstack(processCallstack.getProcessPath(),
                processCallstack.getActionId(),
                processCallstack.getDocumentOnPipe().map(this::mapToDebugDocumentReference).orElse(null),
                processCallstack.getParent().map(this::mapToDebugProcessCallstack).orElse(null));
    }

    private DebugDocumentReference mapToDebugDocumentReference(
            final X4DocumentReference x4DocumentReference)
    {
        // Every document reference built here is tagged with this session's id.
        return new DebugDocumentReference(sessionId, x4DocumentReference.getDocumentId(),
                x4DocumentReference.getDocumentSizeInBytes(), x4DocumentReference.getMimeType(),
                x4DocumentReference.getEncoding());
    }

    private DebugStateResponse mapToDebugStateResponse(
            final DebugResultEvent<X4DocumentReference> resultEvent)
    {
        return new DebugStateResponse(sessionId, sessionStatus.getCallstack(),
                mapToDebugExecutionResult(resultEvent));
    }

    private DebugExecutionResult mapToDebugExecutionResult(
            final DebugResultEvent<X4DocumentReference> resultEvent)
    {
        return new DebugExecutionResult(resultEvent.getProcessPath(), resultEvent.getActionId(),
                resultEvent.getDocument().map(this::mapToDebugDocumentReference).orElse(null),
                resultEvent.getExceptionMessage().orElse(null), resultEvent.getStatus(),
                resultEvent.getExecutionDuration());
    }

    public Set<Breakpoint> getBreakpoints()
    {
        return breakpoints;
    }

    /**
     * Builds a new concurrent set and swaps it in whole. A thread still iterating the old set is
     * unaffected, and no reader ever sees a half-replaced set.
     */
    public void setBreakpoints(final Breakpoints breakpoints)
    {
        final Set<Breakpoint> copy = ConcurrentHashMap.newKeySet();
        copy.addAll(breakpoints.getBreakpoints());
        this.breakpoints = copy;
    }
}
