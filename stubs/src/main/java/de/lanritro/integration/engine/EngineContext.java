// Stand-in for the X4 engine's engine context: the identity of one process instance and its place in the call stack.
package de.lanritro.integration.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EngineContext {

	private final UUID id = UUID.randomUUID();
	private final List<String> processStack = new ArrayList<>();
	private String parentStackPath;

	EngineContext(String parentStackPath, String repositoryPathString) {
		this.parentStackPath = parentStackPath;
		this.processStack.add(repositoryPathString);
	}

	/** The process instance id. */
	public UUID getId() {
		return id;
	}

	public String getParentStackPath() {
		return parentStackPath;
	}

	public void setParentStackPath(String parentStackPath) {
		this.parentStackPath = parentStackPath;
	}

	/** The repository path strings of the processes from the outermost one to this one. */
	public List<String> getProcessStack() {
		return processStack;
	}
}
