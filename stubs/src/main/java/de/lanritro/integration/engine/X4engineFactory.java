// Stand-in for the X4 engine's X4engineFactory: creates process instances, with the default debug handler.
package de.lanritro.integration.engine;

import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Hashtable;
import java.util.function.Supplier;

public final class X4engineFactory {

	private static volatile Supplier<DebugHandler> defaultDebugHandler;

	private X4engineFactory() {
	}

	/** A null debugHandler takes a new one from the registered default, if any. */
	public static X4engine createProcessInstance(String repository, String repositoryPathString, String parentStackPath,
			Hashtable<String, String> parameters, X4Document input, DebugHandler debugHandler) {
		Supplier<DebugHandler> supplier = defaultDebugHandler;
		DebugHandler handler = debugHandler == null && supplier != null ? supplier.get() : debugHandler;
		return new X4engine(repository, repositoryPathString, parentStackPath == null ? "" : parentStackPath, parameters,
				input, handler);
	}

	public static void registerDefaultDebugHandler(Supplier<DebugHandler> supplier) {
		defaultDebugHandler = supplier;
	}
}
