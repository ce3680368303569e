/*
 * Exposes the designer's debugger, process start and XSLT execution as REST endpoints under
 * /designer/debug, each a thin adapter that forwards to a controller. Debug calls go to the shared
 * DebugController instance, and the injected servlet request is passed along on every session and
 * breakpoint call. XSLT calls go to an XsltController held by this resource. Session and document
 * ids arrive as strings and are parsed with UUID.fromString, so a malformed id fails with
 * IllegalArgumentException before the controller is reached. Endpoints returning void answer with
 * an empty 204 response.
 */
package de.lanritro.x4.server.designer.access.debug.rest;

import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.FileStreamingOutput;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.designer.access.debug.DebugController;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoints;
import de.lanritro.x4.server.designer.access.exception.DebugSessionNotFoundException;
import de.lanritro.x4.server.exception.ProcessExecutionException;
import de.lanritro.x4.server.repository.xslt.XsltController;
import de.lanritro.x4.server.shared.debug.Document;
import de.lanritro.x4.server.shared.debug.QuickWatch;
import de.lanritro.x4.server.shared.debug.QuickWatchItem;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugSessionExecutionInformation;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugSessionInformation;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugSessionInformationResponse;
import de.lanritro.x4.server.shared.debug.rest.beans.DebugStateResponse;
import de.lanritro.x4.server.shared.debug.rest.beans.SaveDebugDocumentRequest;
import de.lanritro.x4.server.shared.debug.rest.beans.StartDebugSessionRequest;
import de.lanritro.x4.server.shared.debug.rest.beans.StartProcessRequest;
import de.lanritro.x4.server.shared.debug.rest.beans.StartProcessResponse;
import de.lanritro.x4.server.shared.debug.rest.beans.XsltExecutionRequest;
import de.lanritro.x4.server.shared.debug.rest.beans.XsltValidationRequest;
import de.lanritro.x4.server.shared.project.rest.beans.GetProjectResponse;

import io.swagger.v3.oas.annotations.Hidden;

import java.rmi.RemoteException;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The auth annotations and designer context sit at class level, so they cover every endpoint
 * below. Request and response bodies are XML or JSON.
 */
@Hidden
@Path("/designer/debug")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class DebugService {

    // Injected per request by JAX-RS. Several endpoints name their body parameter request, which
    // shadows this field, so this.request is used where both are needed.
    @Context
    private HttpServletRequest request;

    // Created along with this resource and used only by the xslt endpoints.
    private XsltController xsltController = new XsltController();

    // Singleton instance, the same object for every request this resource serves.
    private DebugController debugController = DebugController.INSTANCE;

    @Path("start")
    @POST
    public DebugStateResponse debugProcess(StartDebugSessionRequest request) {
        // Here the plain name is the request body, which supplies the path and the initial
        // breakpoints, while this.request is the servlet request.
        return debugController.debug(request.getPath(), request.getBreakpoints(), this.request);
    }

    @Path("sessions/{sessionId}/stepOver")
    @GET
    public DebugStateResponse stepOver(@PathParam("sessionId") String sessionId) {
        return debugController.stepOver(UUID.fromString(sessionId), request);
    }

    @Path("sessions/{sessionId}/stepInto")
    @GET
    public DebugStateResponse stepInto(@PathParam("sessionId") String sessionId) {
        return debugController.stepInto(UUID.fromString(sessionId), request);
    }

    @Path("sessions/{sessionId}/resume")
    @GET
    public DebugStateResponse resume(@PathParam("sessionId") String sessionId) {
        return debugController.resume(UUID.fromString(sessionId), request);
    }

    @Path("sessions/{sessionId}/resumeNonBlocking")
    @GET
    public void resumeNonBlocking(@PathParam("sessionId") String sessionId) {
        // Unlike resume, this returns nothing, so the client learns the new state only through
        // another call such as sessions/{sessionId} or keepAlive.
        debugController.resumeNonBlocking(UUID.fromString(sessionId), request);
    }

    @Path("sessions/{sessionId}/cancel")
    @GET
    public void cancel(@PathParam("sessionId") String sessionId) {
        // The cancel route maps to terminate, while the close route below maps to detach. These
        // are two different controller operations.
        debugController.terminate(UUID.fromString(sessionId), request);
    }

    @Path("sessions/{sessionId}/close")
    @GET
    public void close(@PathParam("sessionId") String sessionId) {
        debugController.detach(UUID.fromString(sessionId), request);
    }

    @Path("document/{documentId}")
    @GET
    public Document getOutputDocument(@PathParam("documentId") String documentId) {
        // Looked up by document id alone; no servlet request is passed.
        return debugController.getOutputDocument(UUID.fromString(documentId));
    }

    @Path("document/{documentId}")
    @POST
    public GetProjectResponse saveOutputDocument(@PathParam("documentId") String documentId, SaveDebugDocumentRequest request) {
        // Saves the debug document to the path from the body and wraps the controller's result in
        // a GetProjectResponse.
        return new GetProjectResponse(debugController.saveDebugDocument(UUID.fromString(documentId), request.getPath()));
    }

    @Path("sessions/{sessionId}/quickwatch")
    @GET
    public QuickWatch getQuickwatch(@PathParam("sessionId") String sessionId) {
        return debugController.getQuickWatch(UUID.fromString(sessionId), request);
    }

    @Path("sessions/{sessionId}/quickwatch/variable/{name}")
    @GET
    public QuickWatchItem getVariable(@PathParam("sessionId") String sessionId, @PathParam("name") String name) {
        // An empty Optional for this name is reported as DebugSessionNotFoundException rather than
        // returned as an empty body.
        return debugController.getQuickWatchItem(UUID.fromString(sessionId), request, name).orElseThrow(DebugSessionNotFoundException::new);
    }

    @Path("process")
    @POST
    public StartProcessResponse startProcess(StartProcessRequest request) {
        // Only paths whose file type reports isProcess are started. Anything else falls through to
        // the exception at the end.
        if (request.getPath().getFileType().isProcess()) {
            try {
                // The workflow is started by repository and repository path string, with the three
                // remaining arguments null. The returned id goes back to the client.
                var id = iXserv.INSTANCE.startWorkflow(request.getPath().getRepository(), request.getPath().toRepositoryPathString(), null, null, null);

                return new StartProcessResponse(id);
            } catch (RemoteException | InvalidLicenseException e) {
                // Remote and license failures are rewrapped into one exception type, with the
                // original kept as cause.
                throw new ProcessExecutionException(e.getMessage(), e);
            }
        }

        // The message uses the x4db form of the path, not the repository form used to start it.
        throw new ProcessExecutionException("Can't start process: " + request.getPath().toX4dbPathString() + " is not a valid process file.");
    }

    @POST
    @Path("xslt")
    public Response executeXslt(XsltExecutionRequest request) {
        X4Document result;

        // Without an input document the XSLT runs on the path alone; with one, the input is passed
        // as well.
        if (request.getInput() == null) {
            result = xsltController.executeXslt(request.getPath());
        } else {
            result = xsltController.executeXslt(request.getPath(), request.getInput());
        }

        // The result is streamed into the response, and the document's own MIME type becomes the
        // content type.
        return Response.ok(new FileStreamingOutput(result.getAsInputStream())).type(result.getMimeType()).build();
    }

    @POST
    @Path("xslt/validate")
    public Response validateXslt(XsltValidationRequest request) {
        xsltController.validateXslt(request.getPath());

        // Reaching this line means validation did not throw, so success is an empty 204 response.
        // Failures surface as whatever validateXslt throws.
        return Response.noContent().build();
    }

    @Path("attach")
    @POST
    public void attach(Breakpoints breakpoints) {
        // Attaches with the given breakpoints using only the caller's request, with no session id,
        // unlike the per-session routes.
        debugController.attach(breakpoints, request);
    }

    @Path("detach")
    @GET
    public void detach() {
        debugController.detach(request);
    }

    @Path("keepAlive")
    @GET
    public DebugSessionInformation waitForNextBreakpointNotification() {
        Optional<DebugSessionInformation> breakpointNotification = debugController.waitForNextBreakpointNotification(request);

        // When the controller yields no notification, an empty DebugSessionInformation is returned
        // instead of null, so the client always gets a body.
        if (breakpointNotification.isPresent()) {
            return breakpointNotification.get();
        } else {
            return new DebugSessionInformation();
        }
    }

    @Path("sessions")
    @GET
    public DebugSessionInformationResponse getSessionStatus() {
        // Reports all sessions the controller returns for this request in one bean. The overload
        // below reports a single session by id.
        return new DebugSessionInformationResponse(debugController.getSessionStatus(request));
    }

    @Path("sessions/{sessionId}")
    @GET
    public DebugSessionExecutionInformation getSessionStatus(@PathParam("sessionId") String sessionId) {
        return debugController.getSessionStatus(UUID.fromString(sessionId), request);
    }

    @Path("breakpoint/add")
    @POST
    public void addBreakpoint(Breakpoint breakpoint) {
        debugController.addBreakpoint(breakpoint, request);
    }

    @Path("breakpoints/add")
    @POST
    public void addBreakpoints(Breakpoints breakpoints) {
        // The plural routes unwrap the list from the Breakpoints bean and call the list-based
        // controller methods.
        debugController.addBreakpoints(breakpoints.getBreakpoints(), request);
    }

    @Path("breakpoint/remove")
    @POST
    public void removeBreakpoint(Breakpoint breakpoint) {
        debugController.removeBreakpoint(breakpoint, request);
    }

    @Path("breakpoints/remove")
    @POST
    public void removeBreakpoint(Breakpoints breakpoints) {
        // This shares its Java name with removeBreakpoint above. The two are told apart by path
        // and body type.
        debugController.removeBreakpoints(breakpoints.getBreakpoints(), request);
    }
}
