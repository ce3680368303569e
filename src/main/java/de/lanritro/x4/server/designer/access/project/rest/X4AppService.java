/*
 * Serves the designer's X4 app endpoints: list, create, update, build a downloadable artifact, and
 * delete by name. Each handler builds a new X4AppController for the repository resolved from the
 * request, so no controller state carries over between calls. Create, update and delete each
 * return the full refreshed app list, so the client sees the result without a second request. The
 * build endpoint streams the artifact bytes and names the file for download.
 */
package de.lanritro.x4.server.designer.access.project.rest;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.FileStreamingOutput;
import de.lanritro.x4.server.designer.access.RepositoryRestService;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.shared.project.rest.beans.GetX4AppsResponse;
import de.lanritro.x4.server.shared.x4app.X4App;
import de.lanritro.x4.server.x4app.X4AppArtifact;
import de.lanritro.x4.server.x4app.X4AppController;

import io.swagger.v3.oas.annotations.Hidden;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * These annotations match ProjectService, so X4 app calls need the same designer context,
 * authentication and workspace authorization.
 */
@Hidden
@Path("/designer/x4apps")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
public class X4AppService extends RepositoryRestService
{   
    @GET
    @Path("/")
    public GetX4AppsResponse getX4Apps(@Context HttpServletRequest context)
    {
        X4AppController controller = getX4AppController(context);
        return new GetX4AppsResponse(controller.getX4Apps());
    }

    @POST
    @Path("/")
    public GetX4AppsResponse createX4App(@Context HttpServletRequest context, X4App x4App)
    {
        X4AppController controller = getX4AppController(context);
        // The app list is reread after the change, so the response reflects the created app.
        controller.createX4App(x4App);
        return new GetX4AppsResponse(controller.getX4Apps());
    }

    @PUT
    @Path("/")
    public GetX4AppsResponse updateX4App(@Context HttpServletRequest context, X4App x4App)
    {
        X4AppController controller = getX4AppController(context);
        // The updated app comes from the request body, and the refreshed list is returned as with
        // create.
        controller.updateX4App(x4App);
        return new GetX4AppsResponse(controller.getX4Apps());
    }

    // This method-level Produces replaces the class's XML and JSON types, since the response is
    // raw artifact bytes.
    @GET
    @Path("/{x4AppName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response buildX4AppArtifact(@Context HttpServletRequest context, 
        @PathParam("x4AppName") String x4AppName)
    {
        X4AppController controller = getX4AppController(context);
        final X4AppArtifact x4AppArtifact = controller.buildX4AppByName(x4AppName);
        // The artifact stream is passed on without buffering. The header asks the browser to
        // download it, so a file name demo.bin gives: attachment; filename="demo.bin".
        return Response
            .ok(new FileStreamingOutput(x4AppArtifact.getInputStream()), MediaType.APPLICATION_OCTET_STREAM)
            .header("Content-Disposition", String.format("attachment; filename=\"%s\"", x4AppArtifact.getFileName()))
            .build();
    }
    
    @DELETE
    @Path("/{x4AppName}")
    public GetX4AppsResponse deleteX4App(@Context HttpServletRequest context, 
        @PathParam("x4AppName") String x4AppName)
    {
        X4AppController controller = getX4AppController(context);
        // Deletes by name, then returns the remaining apps.
        controller.deleteX4AppByName(x4AppName);
        return new GetX4AppsResponse(controller.getX4Apps());
    }
    
    // A new controller is created on every call and bound to the request's repository; nothing is
    // cached in this service.
    private X4AppController getX4AppController(HttpServletRequest context)
    {
        return new X4AppController(getRepository(context));
    }
}
