/*
 * Keeps documents produced while debugging on disk and hands out small references so they can be
 * read back by id later. addDocument writes the document's bytes to a temp file in an x4-server
 * folder under the system temp directory, then stores the reference, encoding and file path in a
 * Guava cache under a random UUID. getDocument rebuilds a document from that file. When an entry
 * leaves the cache, the removal listener deletes its file, and cleanup removes every matching
 * debug file still in the folder.
 */
package de.lanritro.x4.server.designer.access.debug;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentCache {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentCache.class);
	private static final String FILE_PREFIX = "x4.debug.";
	private static final String FILE_SUFFIX = ".tmp";
	private static final Path TEMP_FOLDER = Paths.get(System.getProperty("java.io.tmpdir")).resolve("x4-server");
	/**
	 * Single shared instance; the constructor is private, so all callers use the same cache and
	 * temp folder.
	 */
	public static final DocumentCache INSTANCE = new DocumentCache();


	/**
	 * Holds only metadata and the file path, not the bytes, so cached documents do not stay in
	 * memory.
	 */
	private class DocumentCacheEntry {

		private final X4DocumentReference documentReference;
		private final String encoding;
		private final Path tempFilePath;

		public DocumentCacheEntry(X4DocumentReference documentReference, X4Document document, File tempFile) {
			this.documentReference = documentReference;
			this.encoding = document.getEncoding();
			this.tempFilePath = tempFile.toPath();
		}

		public X4DocumentReference getDocumentReference() {
			return documentReference;
		}

		public String getEncoding() {
			return encoding;
		}

		public Path getTempFilePath() {
			return tempFilePath;
		}

	}

	/**
	 * Entries expire 20 minutes after put, and reads through getIfPresent do not extend that.
	 * Guava expires entries during later cache operations rather than on a timer, so a file can
	 * outlive its 20 minutes until the cache is next used.
	 */
	private final Cache<UUID, DocumentCacheEntry> documentStore = CacheBuilder
		.newBuilder()
		.expireAfterWrite(20, TimeUnit.MINUTES)
		.removalListener(this::deleteTempFile)
		.build();


	private DocumentCache() {
	}


	/**
	 * Walks the folder recursively and deletes every file whose name matches the debug prefix and
	 * suffix. This includes files of entries still in the cache; reading those later returns null
	 * through the existence check in readTempFile. A failure on one file is logged and the walk
	 * goes on.
	 */
	public void cleanup() {
		try {
			if (Files.isDirectory(TEMP_FOLDER)) {
				try (Stream<Path> files = Files.walk(TEMP_FOLDER)) {
					files
						.filter(this::isDebugTempFile)
						.forEach(p -> {
							try {
								Files.deleteIfExists(p);
							} catch (IOException e) {
								LOGGER.warn("Could not delete temporary debug file \"" + p + "\".");
							}
						});
				}
			}
		} catch (IOException e) {
			LOGGER.error("Could not cleanup temporary debug files.", e);
		}
	}

	/**
	 * Returns null for a null document or when the temp file cannot be written; in that case
	 * nothing is stored.
	 */
	public X4DocumentReference addDocument(X4Document doc) {
		if (doc == null) {
			return null;
		}

		UUID documentId = UUID.randomUUID();

		try {
			X4DocumentReference reference = new X4DocumentReference();
			reference.setDocumentId(documentId);
			// A document with no content gets size -1, while an empty byte array gives 0.
			reference.setDocumentSizeInBytes(doc.getAsByteArray() == null ? -1 : doc.getAsByteArray().length);
			reference.setMimeType(doc.getMimeType());
			reference.setEncoding(doc.getEncoding());

			// The file is written before put, so an IOException here leaves the cache unchanged.
			documentStore.put(documentId, new DocumentCacheEntry(reference, doc, createTempFile(doc.getAsByteArray())));
			return reference;
		} catch (IOException e) {
			LOGGER.error("Could not create " + FILE_PREFIX + FILE_SUFFIX + " for " + documentId.toString(), e);
			return null;
		}

	}


	/**
	 * Null when the id is unknown or expired, when the file is gone, or when reading fails.
	 */
	public X4Document getDocument(UUID documentId) {
		return readTempFile(documentId);
	}

	/**
	 * For example, "x4.debug.42.tmp" matches, while "x4.debug.42.log" does not.
	 */
	private boolean isDebugTempFile(Path path) {
		String fileName = path.getFileName().toString();
		return fileName.startsWith(FILE_PREFIX) && fileName.endsWith(FILE_SUFFIX);
	}

	private File createTempFile(byte[] bytes) throws IOException {
		// Recreated on each call, so writing still works after the folder was removed.
		Files.createDirectories(TEMP_FOLDER);
		File tempFile = File.createTempFile(FILE_PREFIX, FILE_SUFFIX, TEMP_FOLDER.toFile());
		// Also deletes the file when the JVM exits, in case the entry never leaves the cache.
		tempFile.deleteOnExit();
		// A document without content keeps the empty file.
		if (bytes != null) {
			Files.write(tempFile.toPath(), bytes);
		}
		return tempFile;
	}

	private X4Document readTempFile(UUID documentId) {
		DocumentCacheEntry metadata = documentStore.getIfPresent(documentId);
		if (metadata == null || !Files.exists(metadata.getTempFilePath())) {
			return null;
		}
		try {
			// The MIME type comes from the stored reference, and the encoding from the value
			// captured when the document was added.
			return X4DocumentFactory.createX4Document(Files.readAllBytes(metadata.getTempFilePath()), metadata.getEncoding(), metadata.getDocumentReference().getMimeType());
		} catch (IOException e) {
			LOGGER.warn("Could not read " + FILE_PREFIX + FILE_SUFFIX + " of " + documentId, e);
			return null;
		}

	}

	/**
	 * Guava calls this for every removal cause, including expiry and replacement.
	 */
	private void deleteTempFile(RemovalNotification<UUID, DocumentCacheEntry> entry) {
		try {
			Files.deleteIfExists(entry.getValue().tempFilePath);
		} catch (IOException e) {
			LOGGER.warn("Could not delete temporary debug file \"" + entry.getValue().tempFilePath + "\".");
		}
	}
}
