/*
 * Grants designer access when the caller holds x4_dev_access or a repository-specific privilege
 * made from the X-Repository header, so header "demo" needs "x4_dev_access_demo". A missing header
 * leaves only the global privilege.
 */
package de.lanritro.x4.server.designer.access;

import de.lanritro.x4.auth.api.AuthorizationContextResolver;
import de.lanritro.x4.server.designer.access.auth.DesignerContextFilter;

import java.util.Optional;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;

public class DesignerWorkspaceAuthorization implements AuthorizationContextResolver {

	@Override
	public boolean accessAllowed(ContainerRequestContext requestContext, Set<String> assignedPrivileges) {
		return assignedPrivileges.contains("x4_dev_access")
				|| Optional.ofNullable(requestContext.getHeaderString(DesignerContextFilter.REPOSITORY_HEADER))
						.map(e -> "x4_dev_access_" + e).map(assignedPrivileges::contains).orElse(false);
	}

}
