// Stand-in for the X4 engine's X4DocumentFactory.
package de.lanritro.integration.util.x4documents;

public final class X4DocumentFactory {

	private X4DocumentFactory() {
	}

	public static X4Document createX4Document(byte[] content, String encoding, String mimeType) {
		return new X4Document(content, encoding, mimeType);
	}
}
