// Stand-in for the X4 server's FileHashes: the SHA-256 hash of a file's content.
package de.lanritro.x4.server.shared.project;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

public class FileHashes {

	/** The hash; its toString() is lower-case hex. */
	public HashCode generateHash(byte[] content) {
		return Hashing.sha256().hashBytes(content);
	}
}
