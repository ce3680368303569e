// Stand-in for the X4 server's DebugDocumentReference: a document of a debug session, by id.
package de.lanritro.x4.server.shared.debug;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DebugDocumentReference {

	private String sessionId;
	private String documentId;
	private long documentSizeInBytes;
	private String mimeType;
	private String encoding;

	public DebugDocumentReference() {
	}

	public DebugDocumentReference(UUID sessionId, UUID documentId, long documentSizeInBytes, String mimeType,
			String encoding) {
		this.sessionId = sessionId.toString();
		this.documentId = documentId.toString();
		this.documentSizeInBytes = documentSizeInBytes;
		this.mimeType = mimeType;
		this.encoding = encoding;
	}
}
