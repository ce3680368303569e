// Stand-in for the X4 server's StartProcessResponse: the id of a started process.
package de.lanritro.x4.server.shared.debug.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StartProcessResponse {

	private String id;

	public StartProcessResponse() {
	}

	public StartProcessResponse(String id) {
		this.id = id;
	}
}
