// Stand-in for the X4 server's ProjectNotFoundException: no project of that name.
package de.lanritro.x4.server.project.repository.exception;

import de.lanritro.x4.server.exceptions.RepositoryException;

public class ProjectNotFoundException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	private final String projectName;

	public ProjectNotFoundException(String projectName) {
		super("Project not found: " + projectName);
		this.projectName = projectName;
	}

	public String getProjectName() {
		return projectName;
	}

}
