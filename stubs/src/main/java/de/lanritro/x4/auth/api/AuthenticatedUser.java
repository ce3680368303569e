// Stand-in for the X4 server's AuthenticatedUser: the signed-in user and its roles.
package de.lanritro.x4.auth.api;

import java.util.List;

public class AuthenticatedUser {

	private final String name;
	private final List<String> associatedRoles;

	public AuthenticatedUser(String name, List<String> associatedRoles) {
		this.name = name;
		this.associatedRoles = associatedRoles;
	}

	public String getName() {
		return name;
	}

	public List<String> getAssociatedRoles() {
		return associatedRoles;
	}
}
