// Stand-in for the X4 server's ProjectException: a failed project operation.
package de.lanritro.x4.server.exceptions;

public class ProjectException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public ProjectException(String message) {
		super(message);
	}

	public ProjectException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProjectException(Throwable cause) {
		super(cause);
	}
}
