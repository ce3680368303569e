// Stand-in for the X4 engine's DebugResultCallback: receives the result of one module.
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.integration.util.x4documents.X4Document;

@FunctionalInterface
public interface DebugResultCallback {

	void handleResult(DebugResultEvent<X4Document> event);
}
