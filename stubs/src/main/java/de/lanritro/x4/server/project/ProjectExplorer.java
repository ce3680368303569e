// Stand-in for the X4 server's ProjectExplorer: the files of one project of one repository.
package de.lanritro.x4.server.project;

import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

public class ProjectExplorer {

	private final Repository repository;
	private final RepositoryPath projectRoot;

	public ProjectExplorer(Repository repository, RepositoryPath projectRoot) {
		this.repository = repository;
		this.projectRoot = projectRoot;
	}

	public InputStream read(ProjectPath path) {
		return repository.read(toRepositoryPath(path));
	}

	/** Whether something of the path's kind, folder or file, is there. */
	public boolean exists(ProjectPath path) {
		return repository.exists(toRepositoryPath(path));
	}

	public void write(ProjectPath path, InputStream content) {
		repository.write(toRepositoryPath(path), content);
	}

	/** Makes the folder. */
	public void create(ProjectPath path) {
		repository.create(projectRoot.resolve(path.toProjectPath(), true));
	}

	public void delete(ProjectPath path) {
		repository.delete(List.of(toRepositoryPath(path)));
	}

	public void include(ProjectPath path) {
		repository.setExcluded(toRepositoryPath(path), false);
	}

	public void exclude(ProjectPath path) {
		repository.setExcluded(toRepositoryPath(path), true);
	}

	/** The project's files and folders, as the repository's path image holds them. */
	public List<ProjectPath> getProjectContent() {
		return repository.getProject(projectRoot.getProject()).getPaths().stream()
				.map(path -> new ProjectPath(path.isDirectory(), path.getProjectSegments())).collect(Collectors.toList());
	}

	private RepositoryPath toRepositoryPath(ProjectPath path) {
		return projectRoot.resolve(path.toProjectPath(), path.isDirectory());
	}
}
