/*
 * Wires debugging into the server lifecycle. On start it clears the document cache and registers
 * the debugger as the engine's default handler source. On shutdown it detaches any user, stops the
 * debug thread pool and clears the cache again.
 */
package de.lanritro.x4.server.designer.access.debug;

import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;

public class DebugBootstrapListener extends BootstrapListenerAdapter {

    @Override
    public void serverStarted() {
        DocumentCache.INSTANCE.cleanup();
        // A method reference is registered, so each call yields a new ProxyDebugHandler.
        X4engineFactory.registerDefaultDebugHandler(AttachedProcessDebugger.INSTANCE::getSessionFactory);
    }

    @Override
    public void serverShutdown() {
        AttachedProcessDebugger.INSTANCE.forceDetach();
        DebugThreadPool.INSTANCE.shutdown();
        DocumentCache.INSTANCE.cleanup();
    }

}
