/*
 * Keeps at most one watchdog per repository name, each with an expiry time, and once a minute
 * shuts down the watchdogs whose expiry has passed. startWatchdog creates and starts a watchdog on
 * the first request and otherwise only pushes the expiry later. Listeners added to the registry
 * are given to existing watchdogs and to every watchdog created afterwards. Shutting down a
 * watchdog also removes its entry, so a later request for the same repository creates a new one.
 */
package de.lanritro.x4.server.designer.access.repository.filesystem;

import de.lanritro.x4.server.repository.filesystem.FileSystemChangeListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchdogRegistry {
    public static final WatchdogRegistry INSTANCE = new WatchdogRegistry();
    private static final Logger LOGGER = LoggerFactory.getLogger(WatchdogRegistry.class);
    private final ScheduledExecutorService scheduledPool = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentMap<String, WatchdogRegistryEntry> registry = new ConcurrentHashMap<>();
    private final Set<FileSystemChangeListener> listeners = Collections.synchronizedSet(new HashSet<>());

    private WatchdogRegistry() {
        // First check after 60 seconds, then every 60 seconds on a single thread.
        scheduledPool.scheduleAtFixedRate(this::cleanupWatchdogs, 60, 60, TimeUnit.SECONDS);
    }

    public void addListener(FileSystemChangeListener listener) {
        this.listeners.add(listener);
        this.registry.values().stream().map(WatchdogRegistryEntry::getWatchdog).forEach(watchdog -> watchdog.addListener(listener));
    }

    public void shutdown() {
        this.registry.values().stream().map(WatchdogRegistryEntry::getWatchdog).forEach(this::shutdownWatchdog);
        scheduledPool.shutdown();
    }

    public void startWatchdog(String repository, LocalDateTime expires) {
        try {
            // computeIfAbsent creates and starts the watchdog atomically per key, so concurrent
            // calls for one repository start only one; if start fails, the UncheckedIOException
            // leaves no entry and a later call tries again.
            WatchdogRegistryEntry registryEntry = registry.computeIfAbsent(repository, key -> new WatchdogRegistryEntry(createAndStartWatchdog(key), expires));

            registryEntry.updateExpire(expires);
        } catch (UncheckedIOException e) {
            LOGGER.warn("Could not register watchdog for repository: " + repository, e);
        }
    }

    private Watchdog createAndStartWatchdog(String repository) {
        Watchdog watchdog;
        // On Windows the watchdog registers the whole tree with one key; on other systems each
        // directory is registered on its own.
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            watchdog = new WindowsWatchdog(repository);
        } else {
            watchdog = new DefaultWatchdog(repository);
        }
        listeners.forEach(watchdog::addListener);
        try {
            watchdog.start();
            return watchdog;
        } catch (IOException e) {
            // A repository without a folder: release the worker and the watch service again.
            watchdog.shutdown();
            throw new UncheckedIOException(e);
        }
    }

    private void cleanupWatchdogs() {
        this.registry.values().stream().filter(WatchdogRegistryEntry::isExpired).map(WatchdogRegistryEntry::getWatchdog).forEach(this::shutdownWatchdog);
    }

    private void shutdownWatchdog(Watchdog watchdog) {
        watchdog.shutdown();
        this.registry.remove(watchdog.getRepository());
    }

    private static class WatchdogRegistryEntry {
        private Watchdog watchdog;
        private AtomicReference<LocalDateTime> expires;

        public WatchdogRegistryEntry(Watchdog watchdog, LocalDateTime expiresAt) {
            this.watchdog = watchdog;
            this.expires = new AtomicReference<>(expiresAt);
        }

        public Watchdog getWatchdog() {
            return watchdog;
        }

        public boolean isExpired() {
            return this.expires.get().isBefore(LocalDateTime.now());
        }

        public void updateExpire(LocalDateTime expires) {
            // Keeps the later of the stored and the requested time, so an earlier expiry never
            // shortens the lifetime; e.g. stored 10:05 and requested 10:02 keep 10:05.
            this.expires.getAndUpdate(current -> current.isBefore(expires) ? expires : current);
        }
    }
}
