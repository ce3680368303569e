// Stand-in for the X4 server's FilePath: a path relative to a project or to a repository.
package de.lanritro.x4.server.shared.project.beans;

public interface FilePath {

	String getPath();
}
