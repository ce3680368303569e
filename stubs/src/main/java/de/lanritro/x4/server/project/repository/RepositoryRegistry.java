// Stand-in for the X4 server's RepositoryRegistry: the designer repositories under the X4DB root and the repository listeners.
package de.lanritro.x4.server.project.repository;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.exceptions.RepositoryNotFoundException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RepositoryRegistry {

	private static final RepositoryRegistry INSTANCE = new RepositoryRegistry();

	private final Map<String, Repository> repositories = new ConcurrentHashMap<>();
	private final List<RepositoryListener> listeners = new CopyOnWriteArrayList<>();

	public static RepositoryRegistry getInstance() {
		return INSTANCE;
	}

	/** The folders of the X4DB root but configuration repository 0. */
	public Set<String> getRepositoryNames() {
		Set<String> names = new TreeSet<>();
		for (Path path : Repository.io(() -> Repository.walk(Repository.root(), 1))) {
			String name = path.getFileName().toString();
			if (Files.isDirectory(path) && !name.equals(ServerConfiguration.REPOSITORY)) {
				names.add(name);
			}
		}
		return names;
	}

	public Set<String> getEditableRepositories() {
		Set<String> names = getRepositoryNames();
		names.removeIf(RepositoryRegistry::isReadOnly);
		return names;
	}

	public Repository getRepository(String name) {
		if (name == null || !getRepositoryNames().contains(name)) {
			throw new RepositoryNotFoundException(name);
		}
		return repositories.computeIfAbsent(name, Repository::new);
	}

	public void addListener(RepositoryListener listener) {
		listeners.add(listener);
	}

	List<RepositoryListener> getListeners() {
		return listeners;
	}

	static boolean isReadOnly(String name) {
		String readOnly = X4ConfigFactory.get().getValue("x4.xstore.readOnlyRepositories");
		return Arrays.stream(readOnly.split(",")).map(String::trim).anyMatch(name::equals);
	}
}
