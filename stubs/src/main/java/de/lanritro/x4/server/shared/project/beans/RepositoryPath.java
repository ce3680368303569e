// Stand-in for the X4 server's RepositoryPath: a file or folder of a project in a repository.
package de.lanritro.x4.server.shared.project.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RepositoryPath {

	private static final String PRIVATE_SUFFIX = ".private";

	private String repository;
	private String project;
	private boolean directory;
	@XmlElement(name = "segment")
	private List<String> segments = new ArrayList<>();

	public RepositoryPath() {
	}

	public RepositoryPath(String repository, String project, boolean isDirectory, List<String> segments) {
		this.repository = repository;
		this.project = project;
		this.directory = isDirectory;
		this.segments = new ArrayList<>(segments);
	}

	public String getRepository() {
		return repository;
	}

	public String getProject() {
		return project;
	}

	public boolean isDirectory() {
		return directory;
	}

	public List<String> getProjectSegments() {
		return segments;
	}

	public String getFileName() {
		return segments.isEmpty() ? project : segments.get(segments.size() - 1);
	}

	public FileType getFileType() {
		return segments.isEmpty() ? FileType.other : FileType.of(getFileName());
	}

	public boolean isPrivateFile() {
		return findPrivateFolder() >= 0;
	}

	/** The file that owns the nearest ".private" folder above this path. */
	public Optional<RepositoryPath> getParentProcess() {
		int index = findPrivateFolder();
		if (index < 0) {
			return Optional.empty();
		}
		List<String> parent = new ArrayList<>(segments.subList(0, index + 1));
		String folder = parent.remove(index);
		parent.add(folder.substring(0, folder.length() - PRIVATE_SUFFIX.length()));
		return Optional.of(new RepositoryPath(repository, project, false, parent));
	}

	private int findPrivateFolder() {
		for (int i = segments.size() - 2; i >= 0; i--) {
			if (segments.get(i).endsWith(PRIVATE_SUFFIX)) {
				return i;
			}
		}
		return -1;
	}

	public RepositoryPath resolve(String name, boolean isFolder) {
		List<String> child = new ArrayList<>(segments);
		child.addAll(PathSegments.toPathSegments(name));
		return new RepositoryPath(repository, project, isFolder, child);
	}

	public String toProjectPathString() {
		return String.join("/", segments);
	}

	public String toRepositoryPathString() {
		return project + "/" + toProjectPathString();
	}

	public String toX4dbPathString() {
		return "x4db:/" + repository + "/" + toRepositoryPathString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RepositoryPath)) {
			return false;
		}
		RepositoryPath other = (RepositoryPath) obj;
		return directory == other.directory && Objects.equals(repository, other.repository)
				&& Objects.equals(project, other.project) && Objects.equals(segments, other.segments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repository, project, directory, segments);
	}

	@Override
	public String toString() {
		return toX4dbPathString();
	}
}
