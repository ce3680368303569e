// Stand-in for the X4 server's DebugSessionExecutionInformation: a debug session's steps so far and its current callstack.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.shared.debug.DebugProcessCallstack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DebugSessionExecutionInformation {

	private String sessionId;
	private List<DebugStateResponse> debuggedSteps = new ArrayList<>();
	private DebugProcessCallstack callstack;

	public DebugSessionExecutionInformation() {
	}

	public DebugSessionExecutionInformation(UUID sessionId, List<DebugStateResponse> debuggedSteps,
			DebugProcessCallstack callstack) {
		this.sessionId = sessionId.toString();
		this.debuggedSteps = new ArrayList<>(debuggedSteps);
		this.callstack = callstack;
	}

	public void setSessionId(UUID sessionId) {
		this.sessionId = sessionId.toString();
	}

	public List<DebugStateResponse> getDebuggedSteps() {
		return debuggedSteps;
	}

	public DebugProcessCallstack getCallstack() {
		return callstack;
	}

	public void setCallstack(DebugProcessCallstack callstack) {
		this.callstack = callstack;
	}
}
