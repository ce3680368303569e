/*
 * Serves the designer's license endpoints. A GET returns the current license information, and a
 * POST uploads a new license as a raw byte stream. Both hand the work to
 * LicenseController.INSTANCE and wrap its result in a 200 response.
 */
package de.lanritro.x4.server.designer.access.license;

import de.lanritro.integration.server.license.LicenseController;
import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The class is left out of the generated OpenAPI description, and every request must pass
 * authentication and DesignerWorkspaceAuthorization before either method runs.
 */
@Hidden
@Path("/designer/license")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class LicenseService {

	@GET
	public Response getLicenseInformation() {
		return Response.ok(LicenseController.INSTANCE.getLicenseInformation()).build();
	}

	// This Consumes overrides the class-level XML/JSON setting, so the request body reaches the
	// method unparsed as an InputStream.
	@POST
	@Consumes("application/octet-stream")
	public Response uploadLicense(InputStream licenseInputStream) {
		return Response.ok(LicenseController.INSTANCE.updateLicense(licenseInputStream)).build();
	}

}
