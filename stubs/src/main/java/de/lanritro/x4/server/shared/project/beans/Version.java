// Stand-in for the X4 server's Version: dotted version numbers (other text is no version), the server's own from x4.version.
package de.lanritro.x4.server.shared.project.beans;

import de.lanritro.integration.util.config.X4ConfigFactory;

import java.util.Arrays;

public class Version {

	private final String text;
	private final int[] parts;

	public Version(String text) {
		this.text = text;
		if (text == null || !text.trim().matches("\\d{1,9}(\\.\\d{1,9})*")) {
			this.parts = null;
		} else {
			this.parts = Arrays.stream(text.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
		}
	}

	public static Version getCurrentVersion() {
		return new Version(X4ConfigFactory.get().getValue("x4.version"));
	}

	public String toVersionString() {
		return text;
	}

	public boolean isGreaterThan(Version other) {
		return compareTo(other) > 0;
	}

	private int compareTo(Version other) {
		if (parts == null || other.parts == null) {
			return parts == null ? (other.parts == null ? 0 : -1) : 1;
		}
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int difference = part(i) - other.part(i);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private int part(int index) {
		return index < parts.length ? parts[index] : 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && parts != null && ((Version) obj).parts != null && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (int i = parts == null ? 0 : parts.length - 1; i >= 0 && parts != null; i--) {
			hash = hash == 0 && parts[i] == 0 ? 0 : hash * 31 + parts[i];
		}
		return hash;
	}

	@Override
	public String toString() {
		return text;
	}
}
