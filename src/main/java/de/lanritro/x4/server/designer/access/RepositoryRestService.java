/*
 * Base for designer REST resources: it takes the repository name from the X-Repository header and
 * resolves it through the RepositoryRegistry singleton to a Repository and, per project, a
 * ProjectExplorer.
 */
package de.lanritro.x4.server.designer.access;

import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;

import javax.servlet.http.HttpServletRequest;

@JaxrsPlugin
public abstract class RepositoryRestService {

	/**
	 * Must match DesignerContextFilter.REPOSITORY_HEADER, which is a separate constant with the
	 * same value.
	 */
	private static final String REPOSITORY_HEADER = "X-Repository";

	protected Repository getRepositoryController(HttpServletRequest context) {
		return RepositoryRegistry.getInstance().getRepository(getRepository(context));
	}

	protected ProjectExplorer getProjectExplorer(HttpServletRequest context, String project) {
		return getRepositoryController(context).getProjectExplorer(project);
	}

	protected String getRepository(HttpServletRequest context) {
		// Null when the header is absent; the value is passed on unchecked.
		return context.getHeader(REPOSITORY_HEADER);
	}

}
