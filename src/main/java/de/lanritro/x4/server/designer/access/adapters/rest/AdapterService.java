/*
 * Designer REST resource under /designer/adapters. @WithDesignerContext binds it to
 * DesignerContextFilter, and access needs authentication plus the privilege check in
 * DesignerWorkspaceAuthorization. It lists the adapters known to the shared AdapterController and
 * exports one native adapter project from the header-selected repository as a download.
 */
package de.lanritro.x4.server.designer.access.adapters.rest;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.adapter.AdapterController;
import de.lanritro.x4.server.adapter.NativeAdapterController;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.FileStreamingOutput;
import de.lanritro.x4.server.designer.access.RepositoryRestService;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;

import io.swagger.v3.oas.annotations.Hidden;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Hidden
@Path("/designer/adapters")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class AdapterService extends RepositoryRestService {

	private AdapterController adapterController;
	private NativeAdapterController nativeAdapterController;

	// adapterController is the shared singleton, whereas each AdapterService instance builds its
	// own NativeAdapterController.
	public AdapterService() {
		this.adapterController = AdapterController.INSTANCE;
		this.nativeAdapterController = new NativeAdapterController();
	}

	@GET
	@Path(value = "export/{adapterProject}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportNativeAdapterAsWildflyModule(@Context HttpServletRequest context,
			@PathParam("adapterProject") String project) {

		// The repository comes from the X-Repository header, not the path, so the same project
		// name can export different content per repository. Content-Disposition is "attachment"
		// without a file name, and FileStreamingOutput writes the body while the response is sent.
		return Response
				.ok(new FileStreamingOutput(nativeAdapterController.exportAsWildflyModule(getRepository(context), project)))
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment").build();
	}

	// Answers in XML or JSON through the class-level @Produces, unlike export's octet stream.
	@GET
	@Path(value = "list")
	public Response adapters() {
		return Response.ok(adapterController.getAdapters()).build();
	}

}
