// Stand-in for the X4 server's InvalidProjectTemplateException.
package de.lanritro.x4.server.exceptions;

public class InvalidProjectTemplateException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public InvalidProjectTemplateException(String message) {
		super(message);
	}
}
