// Stand-in for the X4 server's FileSizeResponse: the size of a file in bytes.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FileSizeResponse {

	private long size;

	public FileSizeResponse() {
	}

	public FileSizeResponse(long size) {
		this.size = size;
	}
}
