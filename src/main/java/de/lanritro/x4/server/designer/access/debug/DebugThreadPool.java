package de.lanritro.x4.server.designer.access.debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide cached thread pool (INSTANCE) on which debugged processes run.
 */
public class DebugThreadPool {

	public static final DebugThreadPool INSTANCE = new DebugThreadPool();

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private DebugThreadPool() {
	}

	public void submit(Runnable task) {
		executor.submit(task);
	}

	/**
	 * Interrupts the running tasks, so that a process waiting at a stop is released.
	 */
	public void shutdown() {
		executor.shutdownNow();
	}
}
