/*
 * Builds DesignerAuthenticationMetadata from one servlet request. The login name comes from the
 * token's preferred_username claim, the repository and OS user name from the designer headers, and
 * the client address from getRemoteAddr.
 */
package de.lanritro.x4.server.designer.access.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public class DesignerAuthenticationMetadataProvider {
	private final HttpServletRequest request;

	public DesignerAuthenticationMetadataProvider(HttpServletRequest request) {
		this.request = request;
	}

	public DesignerAuthenticationMetadata get() {
		// Expects "Scheme token" and decodes the part after the first space. A missing header
		// throws NullPointerException, and a value without a space throws
		// ArrayIndexOutOfBoundsException.
		DecodedJWT token = JWT.decode(request.getHeader(HttpHeaders.AUTHORIZATION).split(" ")[1]);
		String loginName = token.getClaim("preferred_username").asString();
		String repository = request.getHeader(DesignerContextFilter.REPOSITORY_HEADER);
		String userName = request.getHeader(DesignerContextFilter.OS_USERNAME_HEADER);
		DesignerAuthentication authentication = new DesignerAuthentication(loginName, repository, userName);
		return new DesignerAuthenticationMetadata(authentication, request.getRemoteAddr());
	}
}
