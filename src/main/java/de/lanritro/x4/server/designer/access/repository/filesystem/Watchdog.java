/*
 * Watches one repository folder below the configured root and hands each batch of file-system
 * events to registered listeners on a separate thread. A scanner thread, started by start after
 * the subclass has registered its directories, takes signalled keys from the watch service, wraps
 * their events in a FileSystemChangeEvent and queues it. The worker thread, started already in the
 * constructor, takes the events in order, notifies every listener and then calls
 * afterWatchdogWorkIsDone. shutdown stops both threads, clears the run flag and closes the watch
 * service.
 */
package de.lanritro.x4.server.designer.access.repository.filesystem;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.repository.filesystem.FileSystemChangeEvent;
import de.lanritro.x4.server.repository.filesystem.FileSystemChangeListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Watchdog {
    private static final Logger LOGGER = LoggerFactory.getLogger(Watchdog.class);
    protected final ExecutorService workerPool = Executors.newSingleThreadExecutor();
    protected final ExecutorService scannerPool = Executors.newSingleThreadExecutor();
    private final String repository;
    /**
     * Read by both threads and cleared only by shutdown, which ends both loops.
     */
    private volatile boolean run = true;
    /**
     * Hands events from the scanner thread to the worker thread; it is unbounded, so the scanner
     * never blocks while listeners are slow.
     */
    private LinkedBlockingQueue<FileSystemChangeEvent> workQueue = new LinkedBlockingQueue<>();
    private Set<FileSystemChangeListener> listeners = Collections.synchronizedSet(new HashSet<>());
    protected final WatchService watchService;

    protected Watchdog(String repository) {
        this.repository = repository;
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The worker is already waiting on the empty queue when start begins scanning.
        this.workerPool.execute(this::doWatchdogWorks);
    }

    public void addListener(FileSystemChangeListener listener) {
        this.listeners.add(listener);
    }

    public void start() throws IOException {
        registerWatchService();
        this.scannerPool.submit(this::watchProjects);
    }

    public void shutdown() {
        // shutdownNow interrupts threads blocked in take; closing the watch service also makes a
        // pending watchService.take throw ClosedWatchServiceException, which ends the scanner
        // loop.
        scannerPool.shutdownNow();
        workerPool.shutdownNow();
        this.run = false;
        try {
            watchService.close();
        } catch (IOException e) {
        }
    }

    public boolean isRunning() {
        return run;
    }

    public String getRepository() {
        return repository;
    }

    protected Path getRepositoryPath() {
        // The root is made absolute before the repository name is resolved, e.g. root repos and
        // repository p give <working dir>/repos/p.
        return getRepositoryRootPath().resolve(repository);
    }

    protected void doWatchdogWorks() {
        while (isRunning()) {
            try {
                FileSystemChangeEvent event = workQueue.take();
                this.listeners.forEach(listener -> listener.onChange(event));
                afterWatchdogWorkIsDone(event);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // One failing event must not end the worker: later events are still delivered.
                LOGGER.warn("Could not handle file system change of " + repository, e);
            }
        }
    }

    protected void afterWatchdogWorkIsDone(FileSystemChangeEvent work) {
        // hook for subclasses
    }

    protected abstract Path calculateRepository(WatchEvent<?> event, Path watchedDirectory);

    protected abstract void registerWatchService() throws IOException;

    private Path getRepositoryRootPath() {
        return Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath")).toAbsolutePath();
    }

    private void watchProjects() {
        try {
            while (isRunning()) { // loop until shut down or watchService is closed
                // wait for key to be signaled
                WatchKey key = watchService.take();

                // pollEvents removes the key's pending events, and reset must follow so the key is
                // signalled again for later changes; if the directory is gone, reset returns false
                // and the key stays cancelled.
                List<WatchEvent<?>> events = key.pollEvents();
                Path watchable = (Path) key.watchable();

                FileSystemChangeEvent event = new FileSystemChangeEvent(getRepository(), watchable, events);
                this.workQueue.add(event);

                boolean valid = key.reset();
                LOGGER.debug("Watchable {} still valid: {}", watchable, valid);
            }
        } catch (ClosedWatchServiceException e) {
            // Closing the service during shutdown ends up here; shutdownNow and close may be
            // called again without effect.
            this.shutdown();
        } catch (Throwable t) {
            LOGGER.warn("Closing watchdog because of unexpected error", t);
            this.shutdown();
        }
    }
}
