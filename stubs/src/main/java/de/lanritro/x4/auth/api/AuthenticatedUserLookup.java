// Stand-in for the X4 server's AuthenticatedUserLookup: the user of the current request.
package de.lanritro.x4.auth.api;

import java.util.Optional;

public class AuthenticatedUserLookup {

	private static final ThreadLocal<AuthenticatedUser> CURRENT = new ThreadLocal<>();

	public Optional<AuthenticatedUser> getAutheticatedUser() {
		return Optional.ofNullable(CURRENT.get());
	}

	static void set(AuthenticatedUser user) {
		if (user == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(user);
		}
	}
}
