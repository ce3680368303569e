// Stand-in for the X4 server's InputStreamProcessing: a listener's answer to a copy or move, new content or none.
package de.lanritro.x4.server.project.repository;

import java.io.InputStream;

public final class InputStreamProcessing {

	private final InputStream replacement;

	private InputStreamProcessing(InputStream replacement) {
		this.replacement = replacement;
	}

	public static InputStreamProcessing newInputStream(InputStream replacement) {
		return new InputStreamProcessing(replacement);
	}

	public static InputStreamProcessing noProcessing() {
		return new InputStreamProcessing(null);
	}

	/** The new content, or original when the listener keeps it. */
	InputStream apply(InputStream original) {
		return replacement == null ? original : replacement;
	}
}
