/*
 * Drives the project REST endpoints under /designer/project/ over HTTP. Each test works on
 * projects of its own, all named with a leading 4, so tests share no files. Files are created by
 * posting bytes and read back through read/, and some checks look at repository folder 1 on disk.
 * The tests cover the project lifecycle, file operations, reference search and cleaning, zip
 * export and import, exclusion and text search, the refusals for library projects and the 404
 * answers for unknown names.
 */
package de.lanritro.x4.server.designer.access.project.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.x4.server.designer.access.StandInServerTest;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ProjectServiceTest extends StandInServerTest {

	private static final String P = "/designer/project/";

	@Test
	void projectsAreListedCopiedRenamedMigratedAndDeleted() throws Exception {
		// An empty type gives an ordinary project.
		create("4a", "");
		// Refers to 4b/main.wrf before 4b exists; later steps check that this reference follows
		// the rename.
		file("4a/main.wrf", "<process><module id=\"1\" process=\"4b/main.wrf\"/></process>");
		// Written straight to disk with an old version, bypassing the API. reload makes it listed,
		// and migrate raises it to 6.0.0.
		Path old = Files.createDirectories(X4DB.resolve("1/4-old"));
		Files.writeString(old.resolve("4-old.project"), "<project><name>4-old</name><version>5.0</version></project>");
		assertEquals(200, get(P + "reload").statusCode());
		String list = get(P).body();
		// (?s) lets . cross line breaks, and the pattern also requires 4a to come before 4-old.
		assertTrue(list.matches("(?s).*<name>4a</name>.*<name>4-old</name>.*"), list);
		assertTrue(get(P + "migrate/4-old").body().contains("<version>6.0.0</version>"));

		assertTrue(post(P + "copy/4a", "<copyProjectRequest><project>4b</project></copyProjectRequest>").body().contains("<name>4b</name>"));
		assertTrue(read("4b/main.wrf").contains("4b/main.wrf"));
		// updateReferences rewrites 4a/main.wrf to point at 4c, and the old name then answers 404.
		String renamed = post(P + "move/4b", "<moveProjectRequest><project>4c</project><updateReferences>true</updateReferences></moveProjectRequest>").body();
		assertTrue(renamed.contains("<name>4c</name>") && renamed.contains("main.wrf"), renamed);
		assertTrue(read("4a/main.wrf").contains("process=\"4c/main.wrf\""));
		assertEquals(404, get(P + "4b").statusCode());

		post(P + "properties/4c", "<projectPropertiesRequest><key>k4</key><value>v4</value></projectPropertiesRequest>");
		assertTrue(get(P + "4c").body().contains("<key>k4</key><value>v4</value>"));

		// Both ways of deleting are checked: HTTP DELETE on the project and POST to delete/.
		assertEquals(200, send(request(P + "4c").DELETE()).statusCode());
		assertEquals(200, post(P + "delete/4a", "<deleteProjectRequest><deleteWebServiceReferences>true</deleteWebServiceReferences></deleteProjectRequest>").statusCode());
		assertFalse(Files.exists(X4DB.resolve("1/4c")) || Files.exists(X4DB.resolve("1/4a")));
	}

	@Test
	void filesAreWrittenMovedCopiedHashedAndDeleted() {
		create("4f", "");
		file("4f/sub.wrf", "<process><module id=\"1\"/></process>");
		file("4f/main.wrf", "<process><module id=\"1\" process=\"4f/sub.wrf\"/></process>");
		// A raw PUT writes the bytes as the file and answers 204 with no body.
		assertEquals(204, send(request(P + "4f/a.txt").header("Content-Type", "application/octet-stream").PUT(BodyPublishers.ofString("abc"))).statusCode());
		assertEquals("abc", read("4f/a.txt"));
		// A POST with an XML body creates a directory. A JSON POST on a nested path creates every
		// missing level, dir2 and in.
		assertTrue(post(P + "4f/dir", "<x/>").body().contains("<directory>true</directory><segment>dir</segment></path>"));
		String json = send(request(P + "4f/dir2/in").header("Content-Type", "application/json").POST(BodyPublishers.ofString("{}"))).body();
		assertTrue(json.contains("<segment>dir2</segment><segment>in</segment>"), json);

		// Moving with updateReferences rewrites the process attribute in main.wrf.
		post(P + "move/4f/sub.wrf", "<moveProjectFileRequest>" + path("4f", "dir", "sub.wrf") + "<updateReferences>true</updateReferences></moveProjectFileRequest>");
		assertTrue(read("4f/main.wrf").contains("process=\"4f/dir/sub.wrf\""));
		assertTrue(post(P + "copy/4f/a.txt", "<copyProjectPathRequest><project>4f</project>" + path("4f", "dir", "b.txt") + "</copyProjectPathRequest>").body().contains("<segment>b.txt</segment>"));
		assertEquals("abc", read("4f/dir/b.txt"));
		// Hash and size of the copy, whose three bytes came from a.txt.
		assertTrue(get(P + "hash/4f/dir/b.txt").body().contains("<hash>ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad</hash>"));
		assertTrue(get(P + "size/4f/dir/b.txt").body().contains("<size>3</size>"));

		send(request(P + "4f/a.txt").DELETE());
		// The answer lists what is left, so neither the deleted a.txt nor dir2 may appear.
		String left = send(request(P + "4f/dir2").DELETE()).body();
		assertFalse(left.contains("a.txt") || left.contains("dir2"), left);
		assertFalse(Files.exists(X4DB.resolve("1/4f/dir2")));
	}

	@Test
	void referencesUnusedFilesAndClean() {
		create("4r", "");
		file("4r/sub.wrf", "<process><module id=\"1\"/></process>");
		file("4r/main.wrf", "<process><module id=\"1\" process=\"4r/sub.wrf\"/></process>");
		file("4r/lone.txt", "lone");
		// USED on sub.wrf finds main.wrf, its only caller.
		String used = post(P, "<findReferencesRequest><type>USED</type>" + path("4r", "sub.wrf") + "</findReferencesRequest>").body();
		assertTrue(used.contains("<segment>main.wrf</segment>") && !used.contains("lone.txt"), used);
		// UNUSED over the whole project gives lone.txt and main.wrf, which nothing references, but
		// not sub.wrf.
		String unused = post(P, "<findReferencesRequest><type>UNUSED</type>" + path("4r") + "</findReferencesRequest>").body();
		assertTrue(unused.contains("lone.txt") && unused.contains("main.wrf") && !unused.contains("sub.wrf"), unused);
		// The GET form answers with the same content under a different root element name.
		assertEquals(unused.replace("getProjectsResponse", "getProjectResponse"), get(P + "unused/4r").body());

		// An empty body is refused with 400 before anything is cleaned.
		assertEquals(400, post(P + "clean", "").statusCode());
		assertEquals(200, post(P + "clean", "<cleanProjectRequest><project>4r</project>" + path("4r", "lone.txt") + "</cleanProjectRequest>").statusCode());
		assertFalse(get(P + "4r").body().contains("lone.txt"));
	}

	@Test
	void projectsAndPrivateFilesAreExportedAndImported() {
		create("4e", "");
		file("4e/main.wrf", "<process><module id=\"1\"/></process>");
		file("4e/main.wrf.private/note.txt", "note");
		byte[] zip = sendForBytes(request(P + "export/4e").GET()).body();
		// Importing under a new name brings along the private folder and renames the .project file
		// and its name element to 4e2.
		assertTrue(postBytes(P + "import/4e2", zip).body().contains("<name>4e2</name>"));
		assertEquals("note", read("4e2/main.wrf.private/note.txt"));
		assertTrue(read("4e2/4e2.project").contains("<name>4e2</name>"));

		byte[] privateZip = sendForBytes(request(P + "export/private/4e/main.wrf").GET()).body();
		// A file import of a private export takes the target name: copy.wrf and copy.wrf.private.
		postBytes(P + "import/file/4e2/d/copy.wrf", privateZip);
		assertEquals("note", read("4e2/d/copy.wrf.private/note.txt"));
		assertTrue(read("4e2/d/copy.wrf").contains("<module id=\"1\"/>"));
	}

	@Test
	void reloadExcludeIncludeAndFindInFiles() throws Exception {
		create("4s", "");
		file("4s/dir/a.txt", "some NEEDLE4 here");
		// Written straight to disk, so only the reload call makes disk.txt appear.
		Files.writeString(X4DB.resolve("1/4s/disk.txt"), "x");
		assertTrue(get(P + "reload/4s").body().contains("<segment>disk.txt</segment>"));
		assertTrue(get(P + "exclude/4s/dir?isDirectory=true").body().contains("<excludedPath><repository>1</repository><project>4s</project><directory>true</directory><segment>dir</segment>"));
		assertFalse(get(P + "include/4s/dir?isDirectory=true").body().contains("<excludedPath>"));
		// The search text is lower case while the file holds NEEDLE4, so a match shows case is
		// ignored. disk.txt lacks the text and must not be found.
		String found = post(P + "findInFiles", "<searchOptions><text>needle4</text></searchOptions>").body();
		assertTrue(found.contains("<name>4s</name>") && found.contains("a.txt") && !found.contains("disk.txt"), found);
	}

	@Test
	void libraryProjectsAreNotChanged() throws Exception {
		create("4lib", "<projectType>library</projectType>");
		create("4src", "");
		file("4src/a.txt", "a");
		// Written straight to disk, since the API refuses writes into a library; the reload below
		// snapshots the listing.
		Files.writeString(X4DB.resolve("1/4lib/lib.txt"), "lib");
		String before = get(P + "reload/4lib").body();
		// Stream.of gets all eleven answers as arguments, so every request is sent, in this order,
		// before any status is checked.
		for (HttpResponse<String> response : Stream.of(
				post(P + "copy/4lib", "<copyProjectRequest><project>4lib2</project></copyProjectRequest>"),
				post(P + "move/4lib", "<moveProjectRequest><project>4lib2</project></moveProjectRequest>"),
				send(request(P + "4lib").DELETE()), post(P + "delete/4lib", "<deleteProjectRequest/>"),
				postBytes(P + "4lib/new.txt", new byte[1]),
				send(request(P + "4lib/lib.txt").header("Content-Type", "application/octet-stream").PUT(BodyPublishers.ofString("x"))),
				post(P + "4lib/dir", "<x/>"), send(request(P + "4lib/lib.txt").DELETE()),
				post(P + "move/4lib/lib.txt", "<moveProjectFileRequest>" + path("4lib", "moved.txt") + "</moveProjectFileRequest>"),
				post(P + "clean", "<cleanProjectRequest><project>4lib</project>" + path("4lib", "lib.txt") + "</cleanProjectRequest>"),
				post(P + "copy/4src/a.txt", "<copyProjectPathRequest><project>4lib</project>" + path("4lib", "a.txt") + "</copyProjectPathRequest>"))
				.collect(Collectors.toList())) {
			// The URI names the request that did not answer 400.
			assertEquals(400, response.statusCode(), response.uri().toString());
		}
		// Besides the 400s, the listing and file must be unchanged; copying out of a library to an
		// ordinary project is still allowed.
		assertEquals(before, get(P + "4lib").body());
		assertEquals("lib", read("4lib/lib.txt"));
		assertEquals(200, post(P + "copy/4lib/lib.txt", "<copyProjectPathRequest><project>4src</project>" + path("4src", "lib.txt") + "</copyProjectPathRequest>").statusCode());
		assertEquals("lib", read("4src/lib.txt"));
	}

	@Test
	void unknownProjectRepositoryAndSourceAnswer404() {
		create("4n", "");
		HttpResponse<String> project = get(P + "read/4none/a.txt");
		assertEquals(404, project.statusCode());
		assertEquals("4none", project.body());
		// X-Repository picks the repository. Both 404 answers carry the unknown name as their
		// body.
		HttpResponse<String> repository = send(request(P).setHeader("X-Repository", "4nope").GET());
		assertEquals(404, repository.statusCode());
		assertEquals("4nope", repository.body());
		// A missing source file for move or copy also answers 404.
		assertEquals(404, post(P + "move/4n/none.txt", "<moveProjectFileRequest>" + path("4n", "b.txt") + "</moveProjectFileRequest>").statusCode());
		assertEquals(404, post(P + "copy/4n/none.txt", "<copyProjectPathRequest><project>4n</project>" + path("4n", "b.txt") + "</copyProjectPathRequest>").statusCode());
	}

	/**
	 * type is raw inner XML, such as <projectType>library</projectType>, or empty for an ordinary
	 * project.
	 */
	private static void create(String project, String type) {
		assertEquals(200, post(P + project, "<createProjectRequest>" + type + "</createProjectRequest>").statusCode());
	}

	private static void file(String path, String content) {
		// Posting bytes to a project path creates the file with that content.
		assertEquals(200, postBytes(P + path, content.getBytes(StandardCharsets.UTF_8)).statusCode());
	}

	private static String read(String path) {
		HttpResponse<String> response = get(P + "read/" + path);
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	private static String path(String project, String... segments) {
		// With no segments, as in path("4r"), the path names the project itself.
		return "<path>" + repositoryPath(project, false, segments) + "</path>";
	}
}
