// Stand-in for the X4 server's RepositoryNotFoundException: no repository of that name.
package de.lanritro.x4.server.exceptions;

public class RepositoryNotFoundException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	private final String repository;

	public RepositoryNotFoundException(String repository) {
		super("Repository not found: " + repository);
		this.repository = repository;
	}

	public String getRepository() {
		return repository;
	}

}
