// Stand-in for the X4 server's FileSystemChangeEvent: the changes that one watched folder signalled.
package de.lanritro.x4.server.repository.filesystem;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;

public class FileSystemChangeEvent {

	private final String repository;
	private final Path watchable;
	private final List<WatchEvent<?>> events;

	public FileSystemChangeEvent(String repository, Path watchable, List<WatchEvent<?>> events) {
		this.repository = repository;
		this.watchable = watchable;
		this.events = events;
	}

	public String getRepository() {
		return repository;
	}

	public Path getWatchable() {
		return watchable;
	}

	public List<WatchEvent<?>> getEvents() {
		return events;
	}
}
