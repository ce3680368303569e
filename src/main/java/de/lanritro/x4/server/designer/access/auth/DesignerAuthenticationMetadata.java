/*
 * Value object for the owner of a debug session. Equality and hash code use the login name,
 * repository and user name of the authentication, plus the remote address. Two instances built
 * from separate but equal values therefore match.
 */
package de.lanritro.x4.server.designer.access.auth;

import java.util.Objects;

/**
 * Identifies the owner of a debug session across requests: the designer's authentication and the
 * address it calls from.
 */
public class DesignerAuthenticationMetadata {
	private final DesignerAuthentication authentication;
	private final String remoteAddress;

	public DesignerAuthenticationMetadata(DesignerAuthentication authentication, String remoteAddress) {
		this.authentication = authentication;
		this.remoteAddress = remoteAddress;
	}

	public String getRepository() {
		return authentication.getRepository();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) is false.
		if (!(obj instanceof DesignerAuthenticationMetadata)) {
			return false;
		}
		DesignerAuthenticationMetadata other = (DesignerAuthenticationMetadata) obj;
		// The authentication must not be null, here or in hashCode.
		return Objects.equals(authentication.getLoginName(), other.authentication.getLoginName())
				&& Objects.equals(authentication.getRepository(), other.authentication.getRepository())
				&& Objects.equals(authentication.getUserName(), other.authentication.getUserName())
				&& Objects.equals(remoteAddress, other.remoteAddress);
	}

	@Override
	public int hashCode() {
		// Hashes the same four values that equals compares, so the two agree when an instance is a
		// map key.
		return Objects.hash(authentication.getLoginName(), authentication.getRepository(), authentication.getUserName(),
				remoteAddress);
	}
}
