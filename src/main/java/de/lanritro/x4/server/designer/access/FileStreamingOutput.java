/*
 * Copies a held input stream into a JAX-RS response body with Guava's ByteStreams.copy, then
 * closes the input, also when the copy fails.
 */
package de.lanritro.x4.server.designer.access;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.core.StreamingOutput;

/**
 * Streams the given input to the response and closes it afterwards.
 */
public class FileStreamingOutput implements StreamingOutput {

	private final InputStream inputStream;

	public FileStreamingOutput(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void write(OutputStream output) throws IOException {
		// The field itself is closed here, so an instance can be written only once.
		try (InputStream closeInputStream = inputStream) {
			ByteStreams.copy(closeInputStream, output);
		}
	}

}
