// Stand-in for the X4 server's UnsupportedProjectOperationException: an operation the repository does not allow.
package de.lanritro.x4.server.project.repository.exception;

import de.lanritro.x4.server.exceptions.RepositoryException;

public class UnsupportedProjectOperationException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public UnsupportedProjectOperationException(String message) {
		super(message);
	}
}
