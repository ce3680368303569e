/*
 * Exposes template operations under /designer/template to authenticated designer users, and every
 * endpoint hands its work to the shared TemplatesController singleton. The endpoints list, add,
 * save, export, import, delete and instantiate templates. Adding a template and creating a project
 * from one also resolve the caller's workspace. They do this through the inherited
 * RepositoryRestService helpers, keyed by the injected HttpServletRequest, so only those two take
 * the servlet request.
 */
package de.lanritro.x4.server.designer.access.template.rest;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.FileStreamingOutput;
import de.lanritro.x4.server.designer.access.RepositoryRestService;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.designer.access.template.TemplatesController;
import de.lanritro.x4.server.shared.project.rest.beans.GetProjectResponse;
import de.lanritro.x4.server.shared.template.create.AddTemplateRequest;
import de.lanritro.x4.server.shared.template.create.CreateFromTemplateRequest;
import de.lanritro.x4.server.shared.template.create.Template;
import de.lanritro.x4.server.shared.template.create.Templates;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.InputStream;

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
import javax.ws.rs.core.Response.Status;

@Hidden
@Path("/designer/template")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class CreateTemplateService extends RepositoryRestService {
	@GET
	public Templates getTemplates() {
		return TemplatesController.INSTANCE.loadTemplates();
	}

	@POST
	public Template addTemplate(AddTemplateRequest request, @Context HttpServletRequest context) {
		// The project explorer is resolved from the caller's servlet request and the project name
		// in the body, so the controller works against that project in the caller's workspace.
		return TemplatesController.INSTANCE.addTemplate(request, getProjectExplorer(context, request.getProjectName()));
	}

	@PUT
	public Response saveTemplate(Template template) {
		TemplatesController.INSTANCE.saveTemplate(template);

		return Response.ok()
			.build();
	}

	@POST
	@Path("export")
	public Response exportTemplate(Templates toExport) {
		// The controller exports the selected templates and the result is sent as the response
		// entity wrapped in FileStreamingOutput, not as a Templates bean.
		return Response.ok(new FileStreamingOutput(TemplatesController.INSTANCE.export(toExport)))
			.build();
	}

	@POST
	@Path("import")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response importTemplate(InputStream zip) {
		// The raw request body goes to the controller unread. The method-level Consumes overrides
		// the class-level XML/JSON types, so clients must send application/octet-stream.
		TemplatesController.INSTANCE.importTemplate(zip);

		return Response.ok()
			.build();
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_XML)
	public void delete(Template template) {
		// Only the id of the posted template is used. The method-level Consumes narrows the
		// class-level types to XML, so a JSON body is not accepted here.
		TemplatesController.INSTANCE.delete(template.getId());
	}

	@POST
	@Path("createfrom/{id}")
	public Response createFromTemplate(@PathParam("id") String id, CreateFromTemplateRequest request,
		@Context HttpServletRequest context) {
		// Library projects are refused up front with 400 and no body, before the template
		// controller is called.
		if(getRepositoryController(context).isLibrary(request.getProjectName()))
			return Response.status(Status.BAD_REQUEST).build();

		TemplatesController.INSTANCE.createFromTemplate(id, request, getRepositoryController(context));

		// The project is read again by name after createFromTemplate returns, so the response
		// carries the project as it stands after creation.
		return Response.ok(
			new GetProjectResponse(
				getRepositoryController(context).getProject(request.getProjectName())))
			.build();
	}
}
