// Stand-in for the X4 server's AuthorizationContextResolver: decides access from the request and the user's roles.
package de.lanritro.x4.auth.api;

import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;

public interface AuthorizationContextResolver {

	boolean accessAllowed(ContainerRequestContext requestContext, Set<String> assignedPrivileges);
}
