package de.lanritro.x4.server.designer.access.debug;

import java.util.UUID;

/**
 * Points at a document kept in the DocumentCache, with the size, MIME type and encoding of the document.
 */
public class X4DocumentReference {

	private UUID documentId;
	private long documentSizeInBytes;
	private String mimeType;
	private String encoding;

	public UUID getDocumentId() {
		return documentId;
	}

	public void setDocumentId(UUID documentId) {
		this.documentId = documentId;
	}

	public long getDocumentSizeInBytes() {
		return documentSizeInBytes;
	}

	public void setDocumentSizeInBytes(long documentSizeInBytes) {
		this.documentSizeInBytes = documentSizeInBytes;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
