// Stand-in for the X4 server's DebugSessionInformationResponse: the caller's debug sessions.
package de.lanritro.x4.server.shared.debug.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DebugSessionInformationResponse {

	private List<DebugSessionInformation> sessions = new ArrayList<>();

	public DebugSessionInformationResponse() {
	}

	public DebugSessionInformationResponse(List<DebugSessionInformation> sessions) {
		this.sessions = new ArrayList<>(sessions);
	}
}
