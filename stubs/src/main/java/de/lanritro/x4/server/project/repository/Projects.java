// Stand-in for the X4 server's Projects: binds the repository and project of a request to its thread.
package de.lanritro.x4.server.project.repository;

public final class Projects {

	private static final ThreadLocal<ProjectContext> CURRENT = new ThreadLocal<>();

	private Projects() {
	}

	/** Binds a context to the current thread; project may be null. */
	public static ProjectContext create(String repository, String project) {
		ProjectContext context = new ProjectContext(repository, project);
		CURRENT.set(context);
		return context;
	}

	public static final class ProjectContext implements AutoCloseable {

		private final String repository;
		private final String project;

		private ProjectContext(String repository, String project) {
			this.repository = repository;
			this.project = project;
		}

		/** Unbinds the context from the current thread. */
		@Override
		public void close() {
			CURRENT.remove();
		}
	}
}
