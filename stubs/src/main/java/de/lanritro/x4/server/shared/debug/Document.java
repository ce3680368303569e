// Stand-in for the X4 server's Document: a debug document's content, encoding and MIME type.
package de.lanritro.x4.server.shared.debug;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Document {

	private byte[] content;
	private String encoding;
	private String mimeType;

	public Document() {
	}

	public Document(byte[] content, String encoding, String mimeType) {
		this.content = content;
		this.encoding = encoding;
		this.mimeType = mimeType;
	}

	public byte[] getContent() {
		return content;
	}
}
