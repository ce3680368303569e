// Stand-in for the X4 server's ProjectTemplateException: a project template that cannot be read or stored.
package de.lanritro.x4.server.exceptions;

public class ProjectTemplateException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public ProjectTemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
