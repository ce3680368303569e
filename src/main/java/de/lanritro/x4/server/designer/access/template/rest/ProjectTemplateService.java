/*
 * Serves project templates under /designer/projectTemplate: listing them, creating a project from
 * one, and checking, deleting or writing templates uploaded as a ZIP stream. Listing and the ZIP
 * operations go through the ProjectTemplateController held by the service. Project creation
 * instead goes through the repository controller resolved from the caller's servlet request. The
 * validity check extracts the template index from the upload, then tests its id as a UUID and
 * passes the index to the controller's existence check.
 */
package de.lanritro.x4.server.designer.access.template.rest;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.RepositoryRestService;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.designer.access.template.ProjectTemplateController;
import de.lanritro.x4.server.shared.project.rest.beans.CreateProjectRequest;
import de.lanritro.x4.server.shared.project.rest.beans.GetProjectResponse;
import de.lanritro.x4.server.shared.template.model.ProjectTemplateIndex;
import de.lanritro.x4.server.shared.template.rest.ProjectTemplateResponse;
import de.lanritro.x4.server.shared.template.rest.ValidImportProjectTemplateResponse;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.InputStream;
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
 * Projekt Template Rest Service
 */

@Hidden
@Path("/designer/projectTemplate")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class ProjectTemplateService extends RepositoryRestService {

	// This controller is created with the service instance. Every endpoint except
	// createFromTemplate uses it; that one works on the per-request repository controller instead.
	private ProjectTemplateController		projectTemplateController	= new ProjectTemplateController();

	/**
	 * Liefert alle Projekte Templates eines Repositories zurück.
	 * 
	 * @return die Liste aller Projekte Templates.
	 */
	@GET
	@Path("list")
	public ProjectTemplateResponse projectTemplates() {
		return new ProjectTemplateResponse(projectTemplateController.loadAllProjectTemplates());
	}

	/**
	 * Startet das erstellen eines Projektes aus einem Template.
	 * 
	 * @param context
	 *            das Designer Application Context.
	 * @return das Project inkl. Projectdetails.
	 */
	@POST
	@Path("createFromTemplate/{project}")
	public GetProjectResponse createFromTemplate(@PathParam("project") String project,
		@Context HttpServletRequest context, CreateProjectRequest request) {
		// The path segment names the target project and the template id comes from the request
		// body. The repository controller resolved from the servlet request performs the creation,
		// and its result is wrapped for the response.
		return new GetProjectResponse(
			getRepositoryController(context)
				.createProjectFromTemplate(project, request.getTemplateId()));
	}

	/**
	 * Prüfung eines zu importierenden Projektes Templates.
	 * 
	 * @param zip
	 *            Input Stream
	 * @return ValidImportProjectTemplateResponse
	 */
	@POST
	@Path("isvalidImportProjectTemplate")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public ValidImportProjectTemplateResponse existImportProjectTemplate(InputStream zip) {

		// The upload is handed to the controller once. The rest of this method works only on the
		// returned index, which the next line allows to be null.
		ProjectTemplateIndex templateIndex = projectTemplateController.extractProjectTemplateIndex(zip);

		// Validity needs a non-null index whose id parses as a UUID; for example, an id of "abc"
		// makes UUID.fromString throw, so the first flag is false. The existence flag is computed
		// from the same index even when it is null, and the index itself is also returned.
		return new ValidImportProjectTemplateResponse(templateIndex != null && isValidUuid(templateIndex.getId())
			, projectTemplateController.existImportProjectTemplate(templateIndex), templateIndex);
	}

	/**
	 * Löschen eines Projekt Templates.
	 * 
	 * @param zip
	 *            Input Stream
	 * @return Response
	 */
	@POST
	@Path("deleteProjectTemplate")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response deleteProjectTemplate(InputStream zip) {

		// The uploaded stream is passed to the controller unread, and an empty 200 is returned
		// once the call completes without an exception.
		projectTemplateController.deleteProjectTemplate(zip);

		return Response.ok().build();
	}

	/**
	 * Die Wiederherstellung der Project Templates in dem TemplateSpace
	 * 
	 * @param zip
	 *            Input Stream
	 * @return Response
	 */
	@POST
	@Path("writeProjectTemplate")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response writeProjectTemplate(InputStream zip) {

		// As with deletion, the stream goes to the controller untouched and an empty 200 follows.
		// Any exception it throws propagates to the JAX-RS runtime instead of being mapped to a
		// status here.
		projectTemplateController.writeProjectTemplate(zip);

		return Response.ok().build();
	}

	// Exception is caught rather than only IllegalArgumentException, so a null id, on which
	// UUID.fromString throws NullPointerException, also counts as invalid. "abc" yields false,
	// while a canonical 8-4-4-4-12 hex string yields true.
	private boolean isValidUuid(String id) {
		try {
			UUID.fromString(id);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
