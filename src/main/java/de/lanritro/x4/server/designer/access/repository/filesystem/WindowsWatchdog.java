/*
 * Watches the repository folder and all its subfolders through a single registration with the
 * file-tree modifier, so new directories need no extra registration. Event contexts are then
 * relative to the repository folder, which calculateRepository returns unchanged.
 */
package de.lanritro.x4.server.designer.access.repository.filesystem;

import com.sun.nio.file.ExtendedWatchEventModifier;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

public class WindowsWatchdog extends Watchdog {
    public WindowsWatchdog(String repository) {
        super(repository);
    }

    @Override
    protected void registerWatchService() throws IOException {
        getRepositoryPath().register(watchService //
                , new WatchEvent.Kind<?>[] { //
                StandardWatchEventKinds.ENTRY_CREATE, //
                        StandardWatchEventKinds.ENTRY_DELETE },
                ExtendedWatchEventModifier.FILE_TREE);
    }

    @Override
    protected Path calculateRepository(WatchEvent<?> event, Path watchedDirectory) {
        // Resolve the filename from the event
        return (Path) event.context();
    }
}
