// Stand-in for the X4 server's AdapterInModuleAndProjectException: an adapter both in a module and in a project.
package de.lanritro.x4.server.project.repository.exception;

import de.lanritro.x4.server.exceptions.RepositoryException;

public class AdapterInModuleAndProjectException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public AdapterInModuleAndProjectException(String message) {
		super(message);
	}
}
