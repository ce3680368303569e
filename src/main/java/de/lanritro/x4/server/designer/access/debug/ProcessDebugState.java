/*
 * Snapshot of a debug run: the callstack of the current stop, if any, and the results recorded so
 * far in arrival order. The change methods return a new state with a copied result list, so an
 * earlier snapshot handed to a caller is not altered by later changes made through them.
 */
package de.lanritro.x4.server.designer.access.debug;

import de.lanritro.integration.engine.debug.impl.DebugResultEvent;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ProcessDebugState {

	private ProcessCallstack<X4DocumentReference> callstack;
	private List<DebugResultEvent<X4DocumentReference>> lastResults = new ArrayList<>();

	public ProcessDebugState() {
		// No callstack and an empty result list.
		this(null, null, null);
	}

	private ProcessDebugState(ProcessCallstack<X4DocumentReference> callstack, List<DebugResultEvent<X4DocumentReference>> lastResults,
							  DebugResultEvent<X4DocumentReference> lastResult) {
		this.callstack = callstack;
		if (lastResults != null) {
			this.lastResults.addAll(lastResults);
		}
		if (lastResult != null) {
			this.lastResults.add(lastResult);
		}
	}

	public Optional<ProcessCallstack<X4DocumentReference>> getCallstack() {
		return Optional.ofNullable(callstack);
	}

	public Optional<DebugResultEvent<X4DocumentReference>> getLastResult() {
		if (lastResults.isEmpty()) {
			return Optional.empty();
		} else {
			// The most recently appended result.
			return Optional.of(lastResults.get(lastResults.size() - 1));
		}
	}

	public List<DebugResultEvent<X4DocumentReference>> getResults() {
		return lastResults;
	}

	ProcessDebugState changeCallstack(ProcessCallstack<X4DocumentReference> callstack) {
		// Results are carried over, and the new callstack, possibly null, replaces the old one.
		return new ProcessDebugState(callstack, lastResults, null);
	}

	ProcessDebugState changeResult(DebugResultEvent<X4DocumentReference> lastResult) {
		return new ProcessDebugState(callstack, lastResults, lastResult);
	}
}
