package de.lanritro.x4.server.designer.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.x4.server.designer.access.auth.rest.AccessExceptionMapper;
import de.lanritro.x4.server.designer.access.exception.AccessException;
import de.lanritro.x4.server.designer.access.project.rest.RepositoryExceptionMapper;
import de.lanritro.x4.server.designer.access.project.rest.ScheduleConfigurationExceptionMapper;
import de.lanritro.x4.server.designer.access.repository.filesystem.DefaultWatchdog;
import de.lanritro.x4.server.designer.access.repository.filesystem.Watchdog;
import de.lanritro.x4.server.designer.access.repository.filesystem.WatchdogRegistry;
import de.lanritro.x4.server.exceptions.ScheduleConfigurationException;
import de.lanritro.x4.server.exceptions.UnsupportedProjectVersionException;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.project.repository.exception.AdapterInModuleAndProjectException;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * Tests repository access over HTTP. It checks which repositories a designer's roles and version
 * let it list or connect to, and how process files get user and time stamps. It also checks how
 * repository errors become status codes, and how file watchdogs report changes made on disk and
 * live in the registry. Most checks use the StandInServerTest helpers against repository 1. Some
 * read the disk or private fields directly.
 */
class RepositoryAccessTest extends StandInServerTest {

	/**
	 * Replaces the default token and repository header with user i3 holding the given roles. An
	 * empty repository argument sends an empty X-Repository value.
	 */
	private static HttpResponse<String> as(String path, String repository, String... roles) {
		return send(request(path).setHeader("Authorization", "Bearer " + token("i3", roles)).setHeader("X-Repository", repository));
	}

	/**
	 * Reads the stored file straight from disk, so that stamps written by the server can be
	 * checked.
	 */
	private static String file(String path) throws Exception {
		return Files.readString(X4DB.resolve(REPOSITORY).resolve(path));
	}

	/**
	 * Posts a copy or move request for from in project i3L, with the target as a single segment to
	 * in repository 1. kind picks the endpoint and root the request element.
	 */
	private static void move(String kind, String root, String from, String to) {
		post("/designer/project/" + kind + "/i3L/" + from, "<" + root + "><project>i3L</project><path><repository>1</repository><project>i3L</project>"
				+ "<directory>false</directory><segment>" + to + "</segment></path></" + root + ">");
	}

	/**
	 * Reads a private field by reflection, used to look inside WatchdogRegistry.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	void listsGrantedRepositoriesOfTheServersVersion() {
		String all = as("/designer/repositories?designerVersion=6.0.0", "", "x4_dev_access", "x4_dev_access_*", "x4_dev_access_1").body();
		// Equal first and last index means repository 1 is listed once, even though three roles
		// grant it.
		assertEquals(all.indexOf("<repository>1<"), all.lastIndexOf("<repository>1<"));
		assertTrue(all.contains("<repository>1<") && !all.contains(">ro<"), all);
		// Version 6.0 is accepted like 6.0.0. The role for ro grants it, and the role suffix i3no
		// adds no entry.
		String named = as("/designer/repositories?designerVersion=6.0", "", "x4_dev_access", "x4_dev_access_ro", "x4_dev_access_i3no").body();
		assertTrue(named.contains(">ro<") && !named.contains(">1<") && !named.contains("i3no"), named);
		// A lower version, a non-numeric one and a missing parameter all get 419 and a message
		// naming server version 6.0.0.
		for (String version : List.of("?designerVersion=5.0", "?designerVersion=abc", "")) {
			HttpResponse<String> response = get("/designer/repositories" + version);
			assertEquals(419, response.statusCode());
			assertTrue(response.body().startsWith("There is a mismatch between the X4 Server version (6.0.0)"), response.body());
		}
		// Without the plain x4_dev_access role, a repository role alone is refused with 403.
		assertEquals(403, as("/designer/repositories?designerVersion=6.0.0", "1", "x4_dev_access_1").statusCode());
	}

	@Test
	void connectsToARepositoryItMayWorkIn() {
		assertEquals(200, as("/designer/repositories/1", "1", "x4_dev_access_1").statusCode());
		// The role for repository 1 does not open ro.
		assertEquals(403, as("/designer/repositories/1", "ro", "x4_dev_access_1").statusCode());
		// An unknown repository id gives 404 with the id as the body.
		HttpResponse<String> unknown = get("/designer/repositories/i3none");
		assertEquals(404, unknown.statusCode());
		assertEquals("i3none", unknown.body());
	}

	@Test
	void stampsProcessFilesWithUserAndTime() throws Exception {
		post("/designer/project/i3L", "<createProjectRequest/>");
		postBytes("/designer/project/i3L/a.wrf", "<process/>".getBytes());
		// Creation and update attributes are both set, with the user taken from the X-UserName
		// header.
		assertTrue(file("i3L/a.wrf").matches("(?s).*<process created=\"[^\"]+\" createdby=\"Tester\" lastupdate=\"[^\"]+\" lastupdateby=\"Tester\".*"), file("i3L/a.wrf"));
		// A PUT by user Other replaces the file body.
		send(request("/designer/project/i3L/a.wrf").setHeader("X-UserName", "Other").header("Content-Type", "application/octet-stream")
				.PUT(BodyPublishers.ofString("<process/>")));
		// The process element now starts with lastupdate, so no created attributes come before it,
		// and lastupdateby names the new user.
		assertTrue(file("i3L/a.wrf").contains("<process lastupdate=") && file("i3L/a.wrf").contains("lastupdateby=\"Other\""), file("i3L/a.wrf"));
		// A copy keeps the creation stamp of its source.
		move("copy", "copyProjectPathRequest", "a.wrf", "c.bpm");
		assertTrue(file("i3L/c.bpm").contains("createdby=\"Tester\""), file("i3L/c.bpm"));
		// A move stamps the update with the user making the request, here the default Tester.
		move("move", "moveProjectFileRequest", "a.wrf", "m.pld");
		assertTrue(file("i3L/m.pld").contains("<process lastupdate=") && file("i3L/m.pld").contains("lastupdateby=\"Tester\""), file("i3L/m.pld"));
		// Non-XML text in a .txt file is stored byte for byte, with no stamps.
		postBytes("/designer/project/i3L/x.txt", "not xml".getBytes());
		assertEquals("not xml", file("i3L/x.txt"));
		// A write made through the registry, outside any request, is stamped with user System.
		RepositoryRegistry.getInstance().getRepository(REPOSITORY).write(new RepositoryPath(REPOSITORY, "i3L", false, List.of("s.pld")),
				new ByteArrayInputStream("<p/>".getBytes()));
		assertTrue(file("i3L/s.pld").contains("createdby=\"System\""), file("i3L/s.pld"));
	}

	@Test
	void mapsRepositoryErrors() {
		post("/designer/project/i3E", "<createProjectRequest/>");
		HttpResponse<String> project = get("/designer/project/i3none");
		assertEquals(404, project.statusCode());
		assertEquals("i3none", project.body());
		// A missing path in an existing project gives 404 with an empty body. A missing project or
		// repository instead returns its name.
		HttpResponse<String> path = get("/designer/project/read/i3E/none.txt");
		assertEquals(404, path.statusCode());
		assertEquals("", path.body());
		HttpResponse<String> repository = as("/designer/project/i3E", "i3none", "x4_dev_access");
		assertEquals(404, repository.statusCode());
		assertEquals("i3none", repository.body());
		// Creating a project in the read-only repository is rejected with 400 and a message naming
		// the repository.
		HttpResponse<String> readOnly = send(request("/designer/project/i3R").setHeader("X-Repository", READ_ONLY_REPOSITORY)
				.header("Content-Type", "application/xml").POST(BodyPublishers.ofString("<createProjectRequest/>")));
		assertEquals(400, readOnly.statusCode());
		assertEquals("Repository is read-only: ro", readOnly.body());
		// A malformed process file fails with 500 and is not left on disk.
		HttpResponse<String> malformed = postBytes("/designer/project/i3E/bad.wrf", "not xml".getBytes());
		assertEquals(500, malformed.statusCode());
		assertFalse(Files.exists(X4DB.resolve("1/i3E/bad.wrf")));
	}

	@Test
	void mapsErrorsThatNoStandInCallThrows() {
		// Calls the mappers directly, since no request here raises these exceptions. A project
		// version error maps to 409 and an adapter conflict to 460, both with the message as body.
		// A schedule configuration error maps to 500, and an AccessException to 500 with no body.
		Response version = new RepositoryExceptionMapper().toResponse(new UnsupportedProjectVersionException("v"));
		assertEquals(409, version.getStatus());
		assertEquals("v", version.getEntity());
		Response adapter = new RepositoryExceptionMapper().toResponse(new AdapterInModuleAndProjectException("a"));
		assertEquals(460, adapter.getStatus());
		assertEquals("a", adapter.getEntity());
		assertEquals(500, new ScheduleConfigurationExceptionMapper().toResponse(new ScheduleConfigurationException("s")).getStatus());
		Response access = new AccessExceptionMapper().toResponse(new AccessException("x"));
		assertEquals(500, access.getStatus());
		assertEquals(null, access.getEntity());
	}

	@Test
	void watchdogShowsFilesMadeOnDisk() throws Exception {
		post("/designer/project/i3W", "<createProjectRequest/>");
		// Waits half a second after the project is created before changing the disk behind the
		// server.
		Thread.sleep(500);
		// The folder is made directly on disk, not through the server, so only the watchdog can
		// make it appear in the listing.
		Files.createDirectory(X4DB.resolve("1/i3W/d"));
		awaitListed("<segment>d</segment>");
		// A file inside the new folder must be listed as well.
		Files.writeString(X4DB.resolve("1/i3W/d/f.txt"), "f");
		awaitListed("<segment>f.txt</segment>");
	}

	@Test
	void watchdogGoesOnAfterAListenerFails() throws Exception {
		Path folder = Files.createDirectories(X4DB.resolve("1/i3F"));
		List<Path> seen = new CopyOnWriteArrayList<>();
		Watchdog watchdog = new DefaultWatchdog("1/i3F");
		// The listener records the first event's context, the file name relative to the watched
		// folder, and then throws.
		watchdog.addListener(e -> {
			seen.add((Path) e.getEvents().get(0).context());
			throw new IllegalStateException("listener fails");
		});
		watchdog.start();
		try {
			Files.writeString(folder.resolve("a.txt"), "a");
			awaitSeen(seen, 1);
			Files.writeString(folder.resolve("b.txt"), "b");
			awaitSeen(seen, 2);
			// Both files arrive in order, so the exception thrown on the first call did not stop
			// the watchdog.
			assertEquals(List.of(Path.of("a.txt"), Path.of("b.txt")), seen);
		} finally {
			// Stops the watchdog thread even when an assertion fails.
			watchdog.shutdown();
		}
	}

	/**
	 * Polls every 100 ms for up to about five seconds and returns without failing; the caller's
	 * assertion decides the result.
	 */
	private static void awaitSeen(List<Path> seen, int count) throws InterruptedException {
		for (int i = 0; i < 50 && seen.size() < count; i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Polls the project listing the same way, then checks once more so that a timeout fails with
	 * the segment as the message.
	 */
	private static void awaitListed(String segment) throws InterruptedException {
		for (int i = 0; i < 50 && !get("/designer/project/i3W").body().contains(segment); i++) {
			Thread.sleep(100);
		}
		assertTrue(get("/designer/project/i3W").body().contains(segment), segment);
	}

	@Test
	void keepsOneWatchdogPerRepositoryWhoseExpiryOnlyMovesLater() throws Exception {
		get("/designer/project/");
		// Listing projects just before starts the watchdog of repository 1, so the registry holds
		// an entry for it.
		Map<?, ?> registry = (Map<?, ?>) field(WatchdogRegistry.INSTANCE, "registry");
		Object entry = registry.get(REPOSITORY);
		@SuppressWarnings("unchecked")
		AtomicReference<LocalDateTime> expires = (AtomicReference<LocalDateTime>) field(entry, "expires");
		LocalDateTime expiry = expires.get();
		// The first start sets an expiry about an hour ahead.
		assertTrue(expiry.isAfter(LocalDateTime.now().plusMinutes(59)), expiry.toString());
		// An earlier expiry keeps both the entry and its expiry unchanged.
		WatchdogRegistry.INSTANCE.startWatchdog(REPOSITORY, LocalDateTime.now());
		assertSame(entry, registry.get(REPOSITORY));
		assertEquals(expiry, expires.get());
		// A later expiry, here one second on, moves the expiry forward.
		WatchdogRegistry.INSTANCE.startWatchdog(REPOSITORY, expiry.plusSeconds(1));
		assertEquals(expiry.plusSeconds(1), expires.get());
		int threads = Thread.activeCount();
		// Ten starts for an unknown repository must leave no entry, and fewer than ten new
		// threads, half a second later.
		for (int i = 0; i < 10; i++) {
			WatchdogRegistry.INSTANCE.startWatchdog("i3none", LocalDateTime.now());
		}
		Thread.sleep(500);
		assertFalse(registry.containsKey("i3none"));
		assertTrue(Thread.activeCount() < threads + 10, threads + " threads, now " + Thread.activeCount());
	}
}
