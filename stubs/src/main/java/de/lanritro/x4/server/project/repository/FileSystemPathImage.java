// Stand-in for the X4 server's FileSystemPathImage: per repository, the paths on disk as last scanned.
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class FileSystemPathImage {

	public static final FileSystemPathImage INSTANCE = new FileSystemPathImage();

	private final Map<String, List<RepositoryPath>> images = new ConcurrentHashMap<>();

	private FileSystemPathImage() {
	}

	/** The project roots (no segments) and every file and folder in them; scanned on first use. */
	public List<RepositoryPath> getPaths(String repository) {
		return images.computeIfAbsent(repository, this::scan);
	}

	/** Scans one at a time, so that a scan begun before a change never replaces the image of one begun after it. */
	public synchronized void scanFileSystem(String repository) {
		images.put(repository, scan(repository));
	}

	public void asyncScanFileSystem(String repository) {
		CompletableFuture.runAsync(() -> scanFileSystem(repository));
	}

	private List<RepositoryPath> scan(String repository) {
		Path folder = Repository.root().resolve(repository);
		List<RepositoryPath> paths = new ArrayList<>();
		for (Path path : Repository.io(() -> Repository.walk(folder, Integer.MAX_VALUE))) {
			Path relative = folder.relativize(path);
			boolean directory = Files.isDirectory(path);
			if (directory || relative.getNameCount() > 1) {
				paths.add(Repository.toRepositoryPath(repository, relative, directory));
			}
		}
		return Collections.unmodifiableList(paths);
	}
}
