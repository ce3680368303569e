// Stand-in for the X4 server's RepositoryRelativeFilePath: a path inside configuration repository 0.
package de.lanritro.x4.server.project.repository.internal.beans;

import de.lanritro.x4.server.shared.project.beans.FilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;

import java.util.Objects;

public class RepositoryRelativeFilePath implements FilePath {

	private final String path;
	private final boolean folder;

	public RepositoryRelativeFilePath(String path) {
		this(path, false);
	}

	public RepositoryRelativeFilePath(String path, boolean isFolder) {
		this.path = String.join("/", PathSegments.toPathSegments(path));
		this.folder = isFolder;
	}

	@Override
	public String getPath() {
		return path;
	}

	public boolean isFolder() {
		return folder;
	}

	public String getFileName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public RepositoryRelativeFilePath resolve(String relative, boolean isFolder) {
		return new RepositoryRelativeFilePath(path + "/" + relative, isFolder);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RepositoryRelativeFilePath && path.equals(((RepositoryRelativeFilePath) obj).path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path);
	}

	@Override
	public String toString() {
		return path;
	}
}
