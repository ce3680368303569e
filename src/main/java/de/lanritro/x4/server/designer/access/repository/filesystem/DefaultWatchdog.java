/*
 * Keeps a watch service covering each directory it can list under the repository folder, by
 * registering every directory separately for create and delete events. The base class's start
 * calls registerWatchService, which walks the tree once. After listeners have handled a batch,
 * afterWatchdogWorkIsDone registers any newly created directories, so their contents are watched
 * from then on. Registration failures at that stage are logged and do not stop the worker.
 */
package de.lanritro.x4.server.designer.access.repository.filesystem;

import de.lanritro.x4.server.repository.filesystem.FileSystemChangeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWatchdog extends Watchdog {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWatchdog.class);

    public DefaultWatchdog(String repository) {
        super(repository);
    }

    @Override
    protected void registerWatchService() throws IOException {
        registerDirectoryRecursive(getRepositoryPath());
    }

    @Override
    protected Path calculateRepository(WatchEvent<?> event, Path watchedDirectory) {
        // Resolve the filename from the event
        Path changedThing = (Path) event.context();
        // Turns the event's name, which is relative to the directory that signalled the key, into
        // a path relative to the repository; e.g. repository /r/p, watched /r/p/a and context
        // b.txt give a/b.txt.
        return getRepositoryPath().relativize(watchedDirectory.resolve(changedThing));
    }

    @Override
    protected void afterWatchdogWorkIsDone(FileSystemChangeEvent work) {
        try {
            registerNewEvents(work.getEvents(), work.getWatchable());
        } catch (IOException e) {
            LOGGER.error("Could not register listeners for new folders.", e);
        }
    }

    private void registerDirectoryRecursive(Path path) throws IOException {
        // Children are registered before the directory itself; listFiles returns null when the
        // path cannot be listed as a directory, and then no children are visited.
        File[] subdirs = path.toFile().listFiles(File::isDirectory);
        if (subdirs != null) {
            for (File subdir : subdirs) {
                registerDirectoryRecursive(subdir.toPath());
            }
        }
        path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
    }

    /**
     * Runs after listeners were notified, so a new directory's contents are watched only from then
     * on. Deletions are skipped because there is nothing to register, and so are overflows, which
     * name no path.
     */
    private void registerNewEvents(List<WatchEvent<?>> events, Path watchable) throws IOException {
        for (WatchEvent<?> event : events) {
            if (event.kind() != StandardWatchEventKinds.ENTRY_DELETE && event.kind() != StandardWatchEventKinds.OVERFLOW) {
                Path changedThing = watchable.resolve((Path) event.context());
                if (changedThing.toFile().isDirectory()) {
                    registerDirectoryRecursive(changedThing);
                }
            }
        }
    }
}
