// Stand-in for the X4 server's DebugStateResponse: a debug session's stop, with its callstack and last result.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.shared.debug.DebugExecutionResult;
import de.lanritro.x4.server.shared.debug.DebugProcessCallstack;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DebugStateResponse {

	private String sessionId;
	private DebugProcessCallstack callstack;
	private DebugExecutionResult result;

	public DebugStateResponse() {
	}

	public DebugStateResponse(UUID sessionId, DebugProcessCallstack callstack, DebugExecutionResult result) {
		this.sessionId = sessionId.toString();
		this.callstack = callstack;
		this.result = result;
	}
}
