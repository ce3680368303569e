// Stand-in for the X4 server's X4AppController: a repository's X4 apps, kept as configuration files X4Apps/<repository>/<name>.xml.
package de.lanritro.x4.server.x4app;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.project.repository.exception.ProjectNotFoundException;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.exception.UnsupportedProjectOperationException;
import de.lanritro.x4.server.shared.x4app.X4App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;

public class X4AppController {

	private final Path root;
	private final String repository;

	public X4AppController(String repository) {
		this.root = Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath"));
		this.repository = repository;
	}

	/** The repository's apps, ordered by file name. */
	public List<X4App> getX4Apps() {
		Path folder = folder();
		if (!Files.isDirectory(folder)) {
			return new ArrayList<>();
		}
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(e -> e.getFileName().toString().endsWith(".xml")).sorted().map(e -> JAXB.unmarshal(e.toFile(), X4App.class))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void createX4App(X4App x4App) {
		if (Files.exists(file(x4App.getName()))) {
			throw new UnsupportedProjectOperationException("X4 app already exists: " + x4App.getName());
		}
		write(x4App);
	}

	public void updateX4App(X4App x4App) {
		existingFile(x4App.getName());
		write(x4App);
	}

	public void deleteX4AppByName(String name) {
		try {
			Files.delete(existingFile(name));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A zip of the app's project folders, named <name>-<version>.zip. */
	public X4AppArtifact buildX4AppByName(String name) {
		X4App x4App = JAXB.unmarshal(existingFile(name).toFile(), X4App.class);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			Path repositoryFolder = root.resolve(repository);
			for (String project : x4App.getProjects()) {
				Path projectFolder = repositoryFolder.resolve(project);
				if (!Files.isDirectory(projectFolder)) {
					throw new ProjectNotFoundException(project);
				}
				try (Stream<Path> files = Files.walk(projectFolder)) {
					for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
						out.putNextEntry(new ZipEntry(repositoryFolder.relativize(file).toString().replace('\\', '/')));
						Files.copy(file, out);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new X4AppArtifact(x4App.getName() + "-" + x4App.getVersion() + ".zip", zip.toByteArray());
	}

	private Path folder() {
		return root.resolve("0").resolve("X4Apps").resolve(repository);
	}

	private Path file(String name) {
		return folder().resolve(name + ".xml");
	}

	private Path existingFile(String name) {
		Path file = file(name);
		if (!Files.exists(file)) {
			throw new ProjectPathNotFoundException("X4 app not found: " + name);
		}
		return file;
	}

	private void write(X4App x4App) {
		try {
			Path file = file(x4App.getName());
			Files.createDirectories(file.getParent());
			JAXB.marshal(x4App, file.toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
