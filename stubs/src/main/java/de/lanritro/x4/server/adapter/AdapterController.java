// Stand-in for the X4 server's AdapterController: lists the adapters of the server configuration.
package de.lanritro.x4.server.adapter;

import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum AdapterController {
	INSTANCE;

	/** The names of the entries of configuration folder Adapters; none when it is missing. */
	public Adapters getAdapters() {
		Path folder = Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath"), "0", "Adapters");
		if (!Files.isDirectory(folder)) {
			return new Adapters(List.of());
		}
		try (Stream<Path> entries = Files.list(folder)) {
			return new Adapters(entries.map(e -> e.getFileName().toString()).sorted().collect(Collectors.toList()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
