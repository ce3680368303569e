// Stand-in for the X4 server's authorization: checks @AuthorizationRequired after the sign-in, 403 when denied.
package de.lanritro.x4.auth.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class AuthorizationFeature implements DynamicFeature {

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		Optional.ofNullable(resourceInfo.getResourceMethod().getAnnotation(AuthorizationRequired.class))
				.or(() -> Optional.ofNullable(resourceInfo.getResourceClass().getAnnotation(AuthorizationRequired.class)))
				.ifPresent(required -> context.register(new AuthorizationFilter(required), Priorities.AUTHORIZATION));
	}

	private static class AuthorizationFilter implements ContainerRequestFilter {

		private final AuthorizationRequired required;

		AuthorizationFilter(AuthorizationRequired required) {
			this.required = required;
		}

		@Override
		public void filter(ContainerRequestContext requestContext) {
			Set<String> roles = new AuthenticatedUserLookup().getAutheticatedUser()
					.map(user -> new HashSet<>(user.getAssociatedRoles())).orElseGet(HashSet::new);
			if (!accessAllowed(requestContext, roles)) {
				requestContext.abortWith(Response.status(Status.FORBIDDEN).build());
			}
		}

		private boolean accessAllowed(ContainerRequestContext requestContext, Set<String> roles) {
			if (required.contextResolver() != AuthorizationContextResolver.class) {
				try {
					return required.contextResolver().getDeclaredConstructor().newInstance().accessAllowed(requestContext, roles);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			return Arrays.stream(required.oneOfPrivileges()).anyMatch(roles::contains);
		}
	}
}
