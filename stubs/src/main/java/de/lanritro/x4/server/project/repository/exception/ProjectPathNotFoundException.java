// Stand-in for the X4 server's ProjectPathNotFoundException: no such file or folder in the project.
package de.lanritro.x4.server.project.repository.exception;

import de.lanritro.x4.server.exceptions.RepositoryException;

public class ProjectPathNotFoundException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public ProjectPathNotFoundException(String message) {
		super(message);
	}
}
