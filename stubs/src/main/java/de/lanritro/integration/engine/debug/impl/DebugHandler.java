// Stand-in for the X4 engine's DebugHandler: told of each module before it runs, closed when the run ends.
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Optional;

public interface DebugHandler {

	/** Called before each module; the callback returned is given the module's result. */
	Optional<DebugResultCallback> handleExecution(ProcessCallstack<X4Document> callstack);

	/** Called once when the engine run ends, however it ends. */
	void close();
}
