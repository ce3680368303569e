/*
 * Reports validation problems per repository for the designer. One GET returns the problems that
 * RepositoryValidatorRegistry.INSTANCE currently holds for a repository, and another starts a new
 * analysis of it. The rescan responds with an empty 200, so a client reads the results with a
 * separate call to the first endpoint.
 */
package de.lanritro.x4.server.designer.access.problem.rest;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.problem.RepositoryValidatorRegistry;
import de.lanritro.x4.server.shared.problem.rest.beans.GetProblemsResponse;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Hidden
@Path("/designer/problems")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class ProblemService {

	@GET
	@Path("{repository}")
	public GetProblemsResponse getProblems(@PathParam("repository") String repository) {
		GetProblemsResponse problems = new GetProblemsResponse();
		// The registry's result is copied into a new list, so the response bean gets a List
		// whatever collection type the registry returns.
		problems.setProblems(RepositoryValidatorRegistry.INSTANCE.getProblemsForRepository(repository).stream().collect(Collectors.toList()));
		return problems;
	}

	@GET
	@Path("{repository}/rescan")
	public Response rescanProblems(@PathParam("repository") String repository) {
		// This runs on a GET and answers only after analyze has returned.
		RepositoryValidatorRegistry.INSTANCE.analyze(repository, true);
		return Response.ok().build();
	}

}
