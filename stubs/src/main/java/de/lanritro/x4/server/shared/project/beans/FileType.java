// Stand-in for the X4 server's FileType: the kind of a repository file, taken from its extension.
package de.lanritro.x4.server.shared.project.beans;

public enum FileType {
	bpm, wrf, pld, tra, fa, xsl, rep, other;

	public boolean isProcess() {
		return this == wrf || this == bpm;
	}

	public static FileType of(String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot >= 0) {
			String extension = fileName.substring(dot + 1);
			for (FileType type : values()) {
				if (type != other && type.name().equals(extension)) {
					return type;
				}
			}
		}
		return other;
	}
}
