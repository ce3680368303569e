// Stand-in for the X4 server's RepositoryListenerAdapter: a RepositoryListener that passes everything unchanged.
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;

public class RepositoryListenerAdapter implements RepositoryListener {

	@Override
	public InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream) {
		return inputStream;
	}

	@Override
	public InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
		return InputStreamProcessing.noProcessing();
	}

	@Override
	public InputStreamProcessing beforeMove(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
		return InputStreamProcessing.noProcessing();
	}
}
