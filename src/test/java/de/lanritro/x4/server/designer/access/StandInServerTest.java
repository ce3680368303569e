/*
 * Starts one StandInServer in a static initializer when the class is first loaded. System
 * properties point it at a temporary X4DB folder and mark repository ro as read-only. Subclasses
 * get request helpers that carry a default identity and repository, which callers can change with
 * setHeader before sending.
 */
package de.lanritro.x4.server.designer.access;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import de.lanritro.x4.server.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base of the tests that call the plug-in over HTTP: one stand-in server a test run, on a free
 * port, over its own X4DB in a temporary folder.
 */
public abstract class StandInServerTest {

	protected static final Path X4DB;
	protected static final String REPOSITORY = "1";
	protected static final String READ_ONLY_REPOSITORY = "ro";
	private static final StandInServer SERVER;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	static {
		try {
			// The properties are set before start so the server sees them. Port 0 lets the system
			// pick a free port, which getPort reads back.
			X4DB = Files.createTempDirectory("x4db");
			System.setProperty("x4.xstore.repositoryPath", X4DB.toString());
			System.setProperty("x4.http.port", "0");
			System.setProperty("x4.xstore.readOnlyRepositories", READ_ONLY_REPOSITORY);
			Files.createDirectories(X4DB.resolve(READ_ONLY_REPOSITORY));
			SERVER = StandInServer.start();
		} catch (Exception e) {
			// Any failure here stops the class from initialising, so every subclass test errors.
			throw new IllegalStateException(e);
		}
	}

	protected static String token(String user, String... roles) {
		// An unsigned JWT, with algorithm none, carrying preferred_username and roles claims.
		return JWT.create().withClaim("preferred_username", user).withArrayClaim("roles", roles).sign(Algorithm.none());
	}

	protected static HttpRequest.Builder request(String path) {
		// Defaults are user dev with role x4_dev_access, repository 1, user name Tester and XML
		// replies. header adds to these, while setHeader replaces them.
		return HttpRequest.newBuilder(URI.create("http://localhost:" + SERVER.getPort() + path))
				.header("Authorization", "Bearer " + token("dev", "x4_dev_access"))
				.header("X-Repository", REPOSITORY).header("X-UserName", "Tester").header("Accept", "application/xml");
	}

	protected static HttpResponse<String> send(HttpRequest.Builder request) {
		return send(request, BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	protected static HttpResponse<byte[]> sendForBytes(HttpRequest.Builder request) {
		return send(request, BodyHandlers.ofByteArray());
	}

	/**
	 * Turns the checked exceptions into unchecked ones; on interrupt it restores the thread's flag
	 * first.
	 */
	private static <T> HttpResponse<T> send(HttpRequest.Builder request, BodyHandler<T> bodyHandler) {
		try {
			return CLIENT.send(request.build(), bodyHandler);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The elements of a repository path of repository 1 in the plug-in's XML, a segment element each.
	 */
	protected static String repositoryPath(String project, boolean directory, String... segments) {
		// For example, repositoryPath("p", false, "a", "b") gives
		// <repository>1</repository><project>p</project><directory>false</directory><segment>a</segment><segment>b</segment>.
		return "<repository>" + REPOSITORY + "</repository><project>" + project + "</project><directory>" + directory + "</directory>"
				+ Stream.of(segments).map(s -> "<segment>" + s + "</segment>").collect(Collectors.joining());
	}

	protected static HttpResponse<String> get(String path) {
		return send(request(path).GET());
	}

	protected static HttpResponse<String> post(String path, String xml) {
		return send(request(path).header("Content-Type", "application/xml").POST(BodyPublishers.ofString(xml)));
	}

	protected static HttpResponse<String> postBytes(String path, byte[] body) {
		return send(request(path).header("Content-Type", "application/octet-stream").POST(BodyPublishers.ofByteArray(body)));
	}
}
