/*
 * Serves the designer's debugging requests through one shared instance. For each call it resolves
 * the caller from the HTTP request, finds that caller's sessions in two sources (the
 * attached-process debugger and the process debugger), drives them, and converts engine
 * callstacks, results and documents into the shared response beans. Every session lookup keeps
 * only sessions whose owner equals the caller's authentication metadata. Breakpoint changes go to
 * all of the caller's sessions, and also to the attached debugger when the caller currently holds
 * it. Quick-watch values come from the session's current callstack, and document bytes come from
 * DocumentCache.
 */
package de.lanritro.x4.server.designer.access.debug;

import de.lanritro.integration.engine.debug.impl.DebugResultEvent;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.designer.access.auth.DesignerAuthenticationMetadata;
import de.lanritro.x4.server.designer.access.auth.DesignerAuthenticationMetadataProvider;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoints;
import de.lanritro.x4.server.designer.access.exception.DebugAttachmentException;
import de.lanritro.x4.server.designer.access.exception.DebugSessionNotFoundException;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.debug.DebugDocumentReference;
import de.lanritro.x4.server.shared.debug.DebugExecutionResult;
import de.lanritro.x4.server.shared.debug.DebugProcessCallstack;
import de.lanritro.x4.server.shared.debug.Document;
import de.lanritro.x4.server.shared.debug.QuickWatch;
import de.lanritro.x4.server.shared.debug.QuickWatchItem;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugSessionExecutionInformation;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugSessionInformation;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugStateResponse;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class DebugController
{
    /**
     * The constructor is private, so every request goes through this one instance and shares its
     * two debugger references.
     */
    public static final DebugController INSTANCE = new DebugController();

    /**
     * Its attach and detach return false on refusal, and this class reports that as another user
     * holding the debug attachment.
     */
    private final AttachedProcessDebugger attachedProcessDebugger;
    private final ProcessDebugger processDebugger;

    private DebugController()
    {
        this.attachedProcessDebugger = AttachedProcessDebugger.INSTANCE;
        this.processDebugger = ProcessDebugger.INSTANCE;
    }

    /**
     * Claims the attached debugger for the caller, then applies the given breakpoints. If the
     * claim is refused, a DebugAttachmentException is thrown before any breakpoint is touched.
     */
    public void attach(final Breakpoints breakpoints, final HttpServletRequest ownerRequest)
    {
        final boolean result = this.attachedProcessDebugger
                .attach(new DesignerAuthenticationMetadataProvider(ownerRequest).get());
        if (!result)
        {
            throw new DebugAttachmentException(
                    "Cannot attach debugger: Another user holds the debug attachment.");
        }

        // Runs only after a successful claim; the caller's own sessions have their breakpoint sets
        // replaced here as well.
        updateBreakpoints(breakpoints, ownerRequest);
    }

    /**
     * Releases the caller's claim; a refusal from the attached debugger becomes a
     * DebugAttachmentException.
     */
    public void detach(final HttpServletRequest ownerRequest)
    {
        final boolean result = this.attachedProcessDebugger
                .detach(new DesignerAuthenticationMetadataProvider(ownerRequest).get());
        if (!result)
        {
            throw new DebugAttachmentException(
                    "Cannot detach debugger: Another user holds the debug attachment.");
        }
    }

    /**
     * Leaves the wait to the attached debugger for the caller, then reduces the event to its
     * process instance id and process path. An empty result stays an empty Optional.
     */
    public Optional<DebugSessionInformation> waitForNextBreakpointNotification(
            final HttpServletRequest ownerRequest)
    {
        return this.attachedProcessDebugger
                .waitForNextBreakpointNotification(
                        new DesignerAuthenticationMetadataProvider(ownerRequest).get())
                .map(e -> new DebugSessionInformation(e.getProcessInstanceId(), e.getProcessPath()));
    }

    /**
     * Starts a new session for processPath with the given breakpoints. DebugSession.attach
     * attaches and then waits for the next result, so this returns only once the run has produced
     * its first state.
     */
    public DebugStateResponse debug(final RepositoryPath processPath,
            final List<Breakpoint> breakpoints,
            final HttpServletRequest ownerRequest)
    {
        final DebugSession debugSession = this.processDebugger.newDebugSession(processPath,
                breakpoints, ownerRequest);
        final ProcessDebugState processStateAfterDebug = debugSession.attach();

        return createResponse(debugSession.getId(), processStateAfterDebug);
    }

    /**
     * The step methods share one pattern: find the caller's session, run the blocking operation,
     * and convert the state it returns. A missing or foreign session id throws
     * DebugSessionNotFoundException.
     */
    public DebugStateResponse stepOver(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        final ProcessDebugState result = getDebugSession(sessionId, ownerRequest).stepOver();

        return createResponse(sessionId, result);
    }

    public DebugStateResponse stepInto(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        final ProcessDebugState result = getDebugSession(sessionId, ownerRequest).stepInto();

        return createResponse(sessionId, result);
    }

    public DebugStateResponse resume(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        final ProcessDebugState result = getDebugSession(sessionId, ownerRequest).resume();

        return createResponse(sessionId, result);
    }

    /**
     * Unlike resume, this neither waits for a result nor reports a missing or foreign session; for
     * an unknown id it does nothing.
     */
    public void resumeNonBlocking(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        findDebugSession(sessionId, ownerRequest).ifPresent(DebugSession::resumeNonBlocking);
    }

    /**
     * Re-attaches an existing session and blocks until its next result, the same way debug does
     * for a new one.
     */
    public DebugStateResponse attach(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        final ProcessDebugState result = getDebugSession(sessionId, ownerRequest).attach();

        return createResponse(sessionId, result);
    }

    /**
     * Detach and terminate silently ignore unknown or foreign session ids, unlike the step
     * methods, which throw.
     */
    public void detach(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        findDebugSession(sessionId, ownerRequest).ifPresent(DebugSession::detach);
    }

    public void terminate(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        findDebugSession(sessionId, ownerRequest).ifPresent(DebugSession::terminate);
    }

    /**
     * Looks up one watch value by name in the owned session. It throws if the session is not
     * found, and returns empty if no value has that name.
     */
    public Optional<QuickWatchItem> getQuickWatchItem(final UUID sessionId,
            final HttpServletRequest ownerRequest, final String name)
    {
        final DebugSession session = getDebugSession(sessionId, ownerRequest);

        return getQuickWatchItem(session, name);
    }

    public QuickWatch getQuickWatch(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        final DebugSession session = getDebugSession(sessionId, ownerRequest);

        return getQuickWatch(session);
    }

    /**
     * Copies a cached debug document into the repository named by path and returns that path's
     * project. The document is resolved first, so an unknown id throws before anything is written.
     */
    public Project saveDebugDocument(final UUID documentId,
            final RepositoryPath path)
    {
        final Document output = getOutputDocument(documentId);

        // The repository is picked by the path's repository part, and the returned project is read
        // back from that same repository.
        final Repository repository = RepositoryRegistry.getInstance().getRepository(path.getRepository());
        repository.write(path,
                new ByteArrayInputStream(output.getContent()));

        return repository.getProject(path.getProject());
    }

    /**
     * A cache miss makes toDebugDocument return null, which is reported as
     * DebugSessionNotFoundException carrying the id.
     */
    public Document getOutputDocument(final UUID documentId)
    {
        final Document result = toDebugDocument(DocumentCache.INSTANCE.getDocument(documentId));

        if (result == null)
        {
            throw new DebugSessionNotFoundException("No document found for id: " + documentId);
        }

        return result;
    }

    /**
     * One entry per owned session, pairing the session id with the process path of its current
     * callstack.
     */
    public List<DebugSessionInformation> getSessionStatus(final HttpServletRequest ownerRequest)
    {
        return getDebugSessions(ownerRequest).stream()
                .map(this::mapToDebugSessionInformation)
                .collect(Collectors.toList());
    }

    /**
     * Combines the steps the session has recorded so far with a fresh conversion of its live
     * callstack. getCallstack throws IllegalStateException if the callstack is gone.
     */
    public DebugSessionExecutionInformation getSessionStatus(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        final DebugSession session = getDebugSession(sessionId, ownerRequest);

        return new DebugSessionExecutionInformation(sessionId, session.getSessionStatus().getDebuggedSteps(),
                toDebugProcessCallstack(session.getCallstack()));
    }

    /**
     * A breakpoint equal to one already in a session's set is not added again, because sessions
     * keep breakpoints in a Set.
     */
    public void addBreakpoint(final Breakpoint breakpoint,
            final HttpServletRequest ownerRequest)
    {
        getDebugSessions(ownerRequest).forEach(e -> e.getBreakpoints().add(breakpoint));

        if (isUserAttachedToDebugger(ownerRequest))
        {
            this.attachedProcessDebugger.getBreakpoints().add(breakpoint);
        }
    }

    /**
     * Same fan-out as addBreakpoint for a whole list; an empty list changes nothing.
     */
    public void addBreakpoints(final List<Breakpoint> breakpoints,
            final HttpServletRequest ownerRequest)
    {
        getDebugSessions(ownerRequest).forEach(e -> e.getBreakpoints().addAll(breakpoints));

        if (isUserAttachedToDebugger(ownerRequest))
        {
            this.attachedProcessDebugger.getBreakpoints().addAll(breakpoints);
        }
    }

    /**
     * Removal goes by Breakpoint equality, so the argument only has to equal the stored
     * breakpoint, not be the same instance.
     */
    public void removeBreakpoint(final Breakpoint breakpoint,
            final HttpServletRequest ownerRequest)
    {
        getDebugSessions(ownerRequest).forEach(e -> e.getBreakpoints().remove(breakpoint));

        if (isUserAttachedToDebugger(ownerRequest))
        {
            this.attachedProcessDebugger.getBreakpoints().remove(breakpoint);
        }
    }

    /**
     * Same fan-out as removeBreakpoint for a list; entries not present are ignored by removeAll.
     */
    public void removeBreakpoints(final List<Breakpoint> breakpoints,
            final HttpServletRequest ownerRequest)
    {
        getDebugSessions(ownerRequest).forEach(e -> e.getBreakpoints().removeAll(breakpoints));

        if (isUserAttachedToDebugger(ownerRequest))
        {
            this.attachedProcessDebugger.getBreakpoints().removeAll(breakpoints);
        }
    }

    /**
     * Each owned session gets a fresh copy of the full set in place of its old breakpoints. The
     * attached debugger's collection has the given breakpoints added to what it already holds.
     */
    private void updateBreakpoints(final Breakpoints breakpoints, final HttpServletRequest ownerRequest)
    {
        getDebugSessions(ownerRequest).forEach(e -> e.setBreakpoints(breakpoints));

        if (isUserAttachedToDebugger(ownerRequest))
        {
            this.attachedProcessDebugger.getBreakpoints().addAll(breakpoints.getBreakpoints());
        }
    }

    /**
     * Asks the attached debugger whether the caller's authentication metadata is its current
     * holder.
     */
    private boolean isUserAttachedToDebugger(final HttpServletRequest ownerRequest)
    {
        return this.attachedProcessDebugger
                .isAttachedTo(new DesignerAuthenticationMetadataProvider(ownerRequest).get());
    }

    /**
     * Uses getCallstack, which throws if the session's callstack is no longer present.
     */
    private DebugSessionInformation mapToDebugSessionInformation(final DebugSession session)
    {
        return new DebugSessionInformation(session.getId(),
                session.getCallstack().getProcessPath());
    }

    /**
     * Dynamic parameters are searched first, then placeholders, then variables. For example, if
     * "id" is both a parameter and a variable, the parameter is returned and the variables are
     * never read. Each group is converted in full before filtering, so variable documents are
     * loaded only when the name is not found earlier.
     */
    private Optional<QuickWatchItem> getQuickWatchItem(final DebugSession session,
            final String name)
    {
        final Optional<QuickWatchItem> parameter = getDynamicParameters(session).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst();

        if (parameter.isPresent())
        {
            return parameter;
        }

        final Optional<QuickWatchItem> placeholder = getPlaceholders(session).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst();

        if (placeholder.isPresent())
        {
            return placeholder;
        }

        return getVariables(session).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst();
    }

    /**
     * Each of the three getters reads the session's callstack separately.
     */
    private QuickWatch getQuickWatch(final DebugSession session)
    {
        final QuickWatch quickWatch = new QuickWatch();
        quickWatch.setDynamicParameters(getDynamicParameters(session));
        quickWatch.setPlaceholders(getPlaceholders(session));
        quickWatch.setVariables(getVariables(session));
        return quickWatch;
    }

    private List<QuickWatchItem> getVariables(final DebugSession session)
    {
        return convertVariablesToQuickWatchItems(session.getCallstack().getVariablesOnPipe());
    }

    /**
     * Loads each variable's content from DocumentCache by the reference's document id as bytes,
     * together with the reference's mime type and size in bytes.
     */
    private List<QuickWatchItem> convertVariablesToQuickWatchItems(final Map<String, X4DocumentReference> variables)
    {
        return variables.entrySet().stream()
                .map(e -> new QuickWatchItem(e.getKey(), DocumentCache.INSTANCE
                        .getDocument(e.getValue().getDocumentId()).getAsByteArray(),
                        e.getValue().getMimeType(), e.getValue().getDocumentSizeInBytes()))
                .collect(Collectors.toList());
    }

    private List<QuickWatchItem> getPlaceholders(final DebugSession session)
    {
        return convertParametersToQuickWatchItems(session.getCallstack().getPlaceholdersOnPipe());
    }

    /**
     * Entries with a null value are dropped. The rest are encoded as UTF-8, so "abc" becomes 3
     * bytes and "ä" becomes 2.
     */
    private List<QuickWatchItem> convertParametersToQuickWatchItems(final Map<String, String> parameters)
    {
        return parameters.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .map(e -> new QuickWatchItem(e.getKey(),
                        e.getValue().getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.toList());
    }

    private List<QuickWatchItem> getDynamicParameters(final DebugSession session)
    {
        return convertParametersToQuickWatchItems(session.getCallstack().getParametersOnPipe());
    }

    /**
     * Merges the sessions of both debuggers into a new list and keeps those whose owner equals the
     * caller's metadata.
     */
    private List<DebugSession> getDebugSessions(final HttpServletRequest ownerRequest)
    {
        final DesignerAuthenticationMetadata ownerMetadata = new DesignerAuthenticationMetadataProvider(
                ownerRequest).get();

        final List<DebugSession> result = new ArrayList<>();

        result.addAll(this.processDebugger.getDebugSessions());
        result.addAll(this.attachedProcessDebugger.getDebugSessions());

        return result.stream()
                .filter(e -> e.getOwner().equals(ownerMetadata))
                .collect(Collectors.toList());
    }

    private DebugSession getDebugSession(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        return findDebugSession(sessionId, ownerRequest).orElseThrow(DebugSessionNotFoundException::new);
    }

    /**
     * The attached debugger is searched first, and the process debugger only if that finds
     * nothing. The owner filter comes afterwards, so a session that belongs to someone else looks
     * the same as a missing one.
     */
    private Optional<DebugSession> findDebugSession(final UUID sessionId,
            final HttpServletRequest ownerRequest)
    {
        final DesignerAuthenticationMetadata ownerMetadata = new DesignerAuthenticationMetadataProvider(
                ownerRequest).get();

        return this.attachedProcessDebugger.findDebugSession(sessionId)
                .or(() -> this.processDebugger.findDebugSession(sessionId))
                .filter(e -> e.getOwner().equals(ownerMetadata));
    }

    /**
     * Converts this frame and, recursively, each parent frame, so the result nests the whole chain
     * from the current frame outward. A frame without a parent ends the recursion.
     */
    private DebugProcessCallstack toDebugProcessCallstack(
            final ProcessCallstack<X4DocumentReference> callstackItem)
    {
        final Optional<ProcessCallstack<X4DocumentReference>> parentCallstackItem = callstackItem.getParent();
        if (parentCallstackItem.isPresent())
        {
            return new DebugProcessCallstack(callstackItem.getProcessPath(),
                    callstackItem.getActionId(), toDebugDocumentReference(callstackItem),
                    toDebugProcessCallstack(parentCallstackItem.get()));
        }
        else
        {
            return new DebugProcessCallstack(callstackItem.getProcessPath(),
                    callstackItem.getActionId(), toDebugDocumentReference(callstackItem));
        }
    }

    /**
     * A missing exception message becomes null in the converted result.
     */
    private DebugExecutionResult toDebugExecutionResult(final DebugResultEvent<X4DocumentReference> event)
    {
        return new DebugExecutionResult(event.getProcessPath(), event.getActionId(),
                toDebugDocumentReference(event), event.getExceptionMessage().orElse(null),
                event.getStatus(), event.getExecutionDuration());
    }

    /**
     * If the state has no callstack or no last result, that field of the response is null.
     */
    private DebugStateResponse createResponse(final UUID sessionId, final ProcessDebugState stateObject)
    {
        return new DebugStateResponse(sessionId,
                stateObject.getCallstack().map(this::toDebugProcessCallstack).orElse(null),
                stateObject.getLastResult().map(this::toDebugExecutionResult).orElse(null));
    }

    /**
     * Null in, null out; getOutputDocument relies on this to detect a cache miss.
     */
    private Document toDebugDocument(final X4Document document)
    {
        if (document == null)
        {
            return null;
        }

        return new Document(document.getAsByteArray(), document.getEncoding(), document.getMimeType());
    }

    /**
     * For a callstack frame, the id passed on is the frame's process instance id.
     */
    private DebugDocumentReference toDebugDocumentReference(
            final ProcessCallstack<X4DocumentReference> event)
    {
        return toDebugDocumentReference(event.getProcessInstanceId(),
                event.getDocumentOnPipe().orElse(null));
    }

    /**
     * For a result event, the process instance id is taken from the event's callstack.
     */
    private DebugDocumentReference toDebugDocumentReference(
            final DebugResultEvent<X4DocumentReference> event)
    {
        return toDebugDocumentReference(event.getCallstack().getProcessInstanceId(),
                event.getDocument().orElse(null));
    }

    /**
     * When there is no document on the pipe, the result is null rather than an empty reference.
     */
    private DebugDocumentReference toDebugDocumentReference(final UUID sessionId,
            final X4DocumentReference documentReference)
    {
        if (documentReference == null)
        {
            return null;
        }

        return new DebugDocumentReference(sessionId,
                documentReference.getDocumentId(),
                documentReference.getDocumentSizeInBytes(),
                documentReference.getMimeType(), documentReference.getEncoding());
    }
}
