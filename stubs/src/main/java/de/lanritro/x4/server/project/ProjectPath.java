// Stand-in for the X4 server's ProjectPath: a file or folder path inside one project.
package de.lanritro.x4.server.project;

import de.lanritro.x4.server.shared.project.beans.FilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProjectPath implements FilePath {

	private final boolean directory;
	private final List<String> segments;

	public ProjectPath(boolean isDirectory, String path) {
		this(isDirectory, PathSegments.toPathSegments(path));
	}

	public ProjectPath(boolean isDirectory, List<String> segments) {
		this.directory = isDirectory;
		this.segments = new ArrayList<>(segments);
	}

	public boolean isDirectory() {
		return directory;
	}

	public List<String> getProjectSegments() {
		return segments;
	}

	public String getFileName() {
		return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
	}

	public String toProjectPath() {
		return String.join("/", segments);
	}

	@Override
	public String getPath() {
		return toProjectPath();
	}

	public boolean startsWith(ProjectPath other) {
		return segments.size() >= other.segments.size() && segments.subList(0, other.segments.size()).equals(other.segments);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ProjectPath && directory == ((ProjectPath) obj).directory
				&& segments.equals(((ProjectPath) obj).segments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(directory, segments);
	}

	@Override
	public String toString() {
		return toProjectPath();
	}
}
