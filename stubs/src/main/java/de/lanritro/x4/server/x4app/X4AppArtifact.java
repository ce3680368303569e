// Stand-in for the X4 server's X4AppArtifact: a built X4 app, a zip and its file name.
package de.lanritro.x4.server.x4app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class X4AppArtifact {

	private final String fileName;
	private final byte[] content;

	public X4AppArtifact(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}

	public String getFileName() {
		return fileName;
	}
}
