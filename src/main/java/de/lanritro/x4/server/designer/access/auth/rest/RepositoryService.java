/*
 * Exposes two hidden REST endpoints under /designer/repositories for the designer client. The list
 * endpoint requires authentication and the x4_dev_access privilege, checks the designer version
 * through RepositoryController, and returns the repositories the user's roles grant; a mismatch
 * surfaces through AccessExceptionMapper as 419. The per-repository endpoint is authorized per
 * workspace by DesignerWorkspaceAuthorization. It runs the repository validators on the named
 * repository and answers an empty 200.
 */
package de.lanritro.x4.server.designer.access.auth.rest;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.designer.access.auth.controller.RepositoryController;
import de.lanritro.x4.server.problem.RepositoryValidatorRegistry;

import io.swagger.v3.oas.annotations.Hidden;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Hidden
@Path("/designer/repositories")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@JaxrsPlugin
public class RepositoryService {
    // One controller per service instance; it keeps only the server version and the user lookup,
    // nothing per request.
    private RepositoryController repositoryController = new RepositoryController();

    @GET
    @AuthenticationRequired
    @AuthorizationRequired(oneOfPrivileges="x4_dev_access")
    public Response getRepositories(@Context HttpServletRequest request, @QueryParam("designerVersion") String designerVersion) {
        // checkVersion must come first: it throws before any role or registry lookup when the
        // versions differ.
        return repositoryController.checkVersion(designerVersion).calculateAvailableRepositories(request);
    }

    @GET
    @Path("{id}")
    @WithDesignerContext
    @AuthenticationRequired
    @AuthorizationRequired(contextResolver=DesignerWorkspaceAuthorization.class)
    public Response connectToRepository(@PathParam("id") String repository) {
        // The outcome of analyze is not used; the response is 200 unless analyze throws.
        RepositoryValidatorRegistry.INSTANCE.analyze(repository, false);
        return Response.ok().build();
    }

}
