// Stand-in for the X4 server's OpenID Connect sign-in: takes the user and roles of the bearer token, checking no signature.
package de.lanritro.x4.auth.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@AuthenticationRequired
@Priority(Priorities.AUTHENTICATION)
public class BearerTokenFilter implements ContainerRequestFilter, ContainerResponseFilter {

	private static final String BEARER = "Bearer ";

	@Override
	public void filter(ContainerRequestContext requestContext) {
		AuthenticatedUserLookup.set(null);
		String header = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		if (header == null || !header.startsWith(BEARER)) {
			requestContext.abortWith(Response.status(Status.UNAUTHORIZED).build());
			return;
		}
		try {
			DecodedJWT token = JWT.decode(header.substring(BEARER.length()).trim());
			String user = token.getClaim("preferred_username").asString();
			List<String> roles = token.getClaim("roles").asList(String.class);
			if (user == null) {
				requestContext.abortWith(Response.status(Status.UNAUTHORIZED).build());
				return;
			}
			AuthenticatedUserLookup.set(new AuthenticatedUser(user, roles == null ? List.of() : roles));
		} catch (JWTDecodeException e) {
			requestContext.abortWith(Response.status(Status.UNAUTHORIZED).build());
		}
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		AuthenticatedUserLookup.set(null);
	}
}
