// Stand-in for the X4 server's UnsupportedProjectVersionException: a project or template newer than the server.
package de.lanritro.x4.server.exceptions;

public class UnsupportedProjectVersionException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public UnsupportedProjectVersionException(String message) {
		super(message);
	}
}
