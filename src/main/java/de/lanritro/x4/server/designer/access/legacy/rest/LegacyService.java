/*
 * Exposes legacy workflow operations under /designer/legacy as REST endpoints. Each endpoint hands
 * its request body, or nothing, to LegacyWorkflowsController and streams back the X4Document that
 * call returns. All endpoints go through executeAndBuildResponse, which sets the content type from
 * the document's MIME type and encoding. The response format is therefore decided per result
 * rather than by a class-level Produces.
 */
package de.lanritro.x4.server.designer.access.legacy.rest;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.LegacyWorkflowsController;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.FileStreamingOutput;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.InputStream;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Hidden
@Path("/designer/legacy")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class LegacyService {

    // Created with this resource and used by every endpoint.
    private LegacyWorkflowsController legacyWorkflowsController = new LegacyWorkflowsController();

    // Overrides the class-level XML/JSON Consumes so a raw byte body is accepted.
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("cobolCopybookToXml")
    @POST
    public Response cobolCopybookToXml(InputStream inputStream) {
        return executeAndBuildResponse(legacyWorkflowsController::cobolCopybookToXml, inputStream);
    }

    @Path("placeholders")
    @GET
    public Response getCustomPlaceholders() {
        return executeAndBuildResponse(legacyWorkflowsController::getCustomPlaceholders);
    }

    // Has no method-level Consumes, so unlike the other upload routes it accepts only the
    // class-level XML or JSON media types, though the body is still read as a raw stream.
    @Path("placeholders")
    @POST
    public Response importCustomPlaceholders(InputStream inputStream) {
        return executeAndBuildResponse(legacyWorkflowsController::importCustomPlaceholders, inputStream);
    }

    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("importBpmn")
    @POST
    public Response importBpmn(InputStream inputStream) {
        return executeAndBuildResponse(legacyWorkflowsController::importBpmn, inputStream);
    }

    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("executeSql")
    @POST
    public Response executeSql(InputStream inputStream) {
        return executeAndBuildResponse(legacyWorkflowsController::executeSql, inputStream);
    }

    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("loadDatabaseStructure")
    @POST
    public Response loadDatabaseStructure(InputStream inputStream) {
        return executeAndBuildResponse(legacyWorkflowsController::loadDatabaseStructure, inputStream);
    }

    // Runs the controller function on the body, then streams the document as the entity. For
    // example, MIME type application/xml with encoding UTF-8 gives the content type
    // application/xml;charset=UTF-8.
    private Response executeAndBuildResponse(Function<InputStream, X4Document> function, InputStream inputStream) {
        X4Document doc = function.apply(inputStream);

        return Response.ok(new FileStreamingOutput(doc.getAsInputStream())).type(MediaType.valueOf(doc.getMimeType()).withCharset(doc.getEncoding())).build();
    }

    // Adapts a no-argument controller call by ignoring the function's argument and passing a null
    // stream, so both kinds of endpoint share one response builder.
    private Response executeAndBuildResponse(Supplier<X4Document> function) {
        return executeAndBuildResponse(e -> function.get(), null);
    }

}
