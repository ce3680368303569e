// Stand-in for the X4 server's ServerConfiguration: the files of configuration repository 0.
package de.lanritro.x4.server.project.repository;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.FilePath;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

public class ServerConfiguration {

	public static final ServerConfiguration INSTANCE = new ServerConfiguration();

	static final String REPOSITORY = "0";

	private ServerConfiguration() {
	}

	public InputStream read(FilePath path) {
		return Repository.io(() -> Files.newInputStream(file(path)));
	}

	/** Writes the stream's content, leaving the stream open; a folder path makes the folder. */
	public void write(FilePath path, InputStream content) {
		Path file = file(path);
		Repository.io(() -> {
			if (isFolder(path)) {
				return Files.createDirectories(file);
			}
			Files.createDirectories(file.getParent());
			return Files.write(file, content.readAllBytes());
		});
	}

	public void create(FilePath path) {
		Repository.io(() -> Files.createDirectories(file(path)));
	}

	public void delete(FilePath path) {
		Repository.io(() -> {
			MoreFiles.deleteRecursively(file(path), RecursiveDeleteOption.ALLOW_INSECURE);
			return null;
		});
	}

	public void move(FilePath source, FilePath target) {
		Path file = file(target);
		Repository.io(() -> {
			Files.createDirectories(file.getParent());
			return Files.move(file(source), file, StandardCopyOption.REPLACE_EXISTING);
		});
	}

	public boolean exists(FilePath path) {
		return Files.exists(file(path));
	}

	public boolean isDirectory(FilePath path) {
		return Files.isDirectory(file(path));
	}

	/** The path itself when it is a file, its children when it is a folder. */
	public List<RepositoryRelativeFilePath> list(FilePath path) {
		return isDirectory(path) ? list(path, 1) : List.of(toRelative(file(path)));
	}

	/** What lies below the path down to depth, the path itself left out. */
	public List<RepositoryRelativeFilePath> list(FilePath path, int depth) {
		return Repository.io(() -> Repository.walk(file(path), depth)).stream().map(this::toRelative).collect(Collectors.toList());
	}

	private RepositoryRelativeFilePath toRelative(Path file) {
		return new RepositoryRelativeFilePath(String.join("/", Repository.segments(folder().relativize(file))), Files.isDirectory(file));
	}

	private static boolean isFolder(FilePath path) {
		return path instanceof RepositoryRelativeFilePath relative ? relative.isFolder() : ((ProjectPath) path).isDirectory();
	}

	private Path file(FilePath path) {
		return folder().resolve(path.getPath());
	}

	private Path folder() {
		return Repository.root().resolve(REPOSITORY);
	}
}
