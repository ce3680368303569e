// Stand-in for the X4 server's FileContentHashResponse: the hash of a file's content.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FileContentHashResponse {

	private String hash;

	public FileContentHashResponse() {
	}

	public FileContentHashResponse(String hash) {
		this.hash = hash;
	}
}
