// Stand-in for the X4 server's RepositoryListener: sees, and may replace, what a repository writes, copies or moves.
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;

public interface RepositoryListener {

	/** The content to write to path instead of inputStream. */
	InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream);

	InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream);

	InputStreamProcessing beforeMove(RepositoryPath source, RepositoryPath target, InputStream inputStream);
}
