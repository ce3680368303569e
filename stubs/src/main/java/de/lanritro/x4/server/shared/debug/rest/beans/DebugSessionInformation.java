// Stand-in for the X4 server's DebugSessionInformation: a debug session's id and process.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DebugSessionInformation {

	private String sessionId;
	private RepositoryPath processPath;

	public DebugSessionInformation() {
	}

	public DebugSessionInformation(UUID sessionId, RepositoryPath processPath) {
		this.sessionId = sessionId.toString();
		this.processPath = processPath;
	}
}
