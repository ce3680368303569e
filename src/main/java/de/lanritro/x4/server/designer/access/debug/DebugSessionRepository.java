/*
 * Keeps debug sessions in a Guava cache keyed by session id, optionally expiring entries that have
 * not been accessed for a set time. A removal listener ends each session as it leaves the cache.
 * Evicted sessions are terminated, while explicitly removed or replaced ones are only detached.
 */
package de.lanritro.x4.server.designer.access.debug;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class DebugSessionRepository
{
    private final Cache<UUID, DebugSession> sessions;

    public DebugSessionRepository()
    {
        // No expiry: sessions stay until they are removed or replaced.
        this.sessions = createCacheBuilder().build();
    }

    public DebugSessionRepository(final long timeoutDuration, final TimeUnit timeoutUnit)
    {
        // Reads as well as writes reset the timer. Guava carries out expiry during later cache
        // operations, not on a thread of its own.
        this.sessions = createCacheBuilder().expireAfterAccess(timeoutDuration, timeoutUnit).build();
    }

    /**
     * Returns a snapshot of the sessions whose debug state still has a callstack; closed sessions
     * stay in the cache but are left out.
     */
    public Collection<DebugSession> getDebugSessions()
    {
        return this.sessions.asMap().values().stream().filter(DebugSession::isSessionOpen)
                .collect(Collectors.toList());
    }

    public Optional<DebugSession> getDebugSession(final UUID uuid)
    {
        return Optional.ofNullable(this.sessions.getIfPresent(uuid));
    }

    public void addDebugSession(final DebugSession session)
    {
        // Putting a session whose id is already present replaces the old one, and the listener
        // then detaches the old session.
        this.sessions.put(session.getId(), session);
    }

    public void removeDebugSession(final UUID uuid)
    {
        this.sessions.invalidate(uuid);
    }

    private void onRemoval(final RemovalNotification<UUID, DebugSession> notification)
    {
        if (notification.wasEvicted())
        {
            notification.getValue().terminate();
        }
        else
        {
            notification.getValue().detach();
        }
    }

    private CacheBuilder<UUID, DebugSession> createCacheBuilder()
    {
        return CacheBuilder.newBuilder()
                .removalListener(this::onRemoval);
    }

}
