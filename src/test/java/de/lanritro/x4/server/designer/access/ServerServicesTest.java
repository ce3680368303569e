/*
 * Drives several designer services over HTTP: app definitions from creation through zip download
 * to deletion, the licence endpoint, and the problem scan. It also covers the legacy conversion
 * and database tools, adapter listing and export, and placeholder renames across repositories.
 * Test data is written into the repository folders on disk and read back through the server or
 * from disk.
 */
package de.lanritro.x4.server.designer.access;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** X4 apps, licence, problems, legacy tools, adapters and placeholder renaming (issue 7). */
class ServerServicesTest extends StandInServerTest {

	/**
	 * App definition whose version is filled in with String.format. Name and project are both
	 * I7App.
	 */
	private static final String APP = "<x4App><name>I7App</name><version>%s</version><project>I7App</project></x4App>";
	private static final String LEGACY = "/designer/legacy/";

	@Test
	void x4AppsAreCreatedUpdatedBuiltAndDeleted() throws IOException {
		Files.writeString(project(REPOSITORY, "I7App").resolve("main.wrf"), "<process/>");
		assertTrue(post("/designer/x4apps", String.format(APP, "1.0")).body().contains("<name>I7App</name><version>1.0</version>"));
		// Creating the same name again is refused with 400.
		assertEquals(400, post("/designer/x4apps", String.format(APP, "1.0")).statusCode());
		String updated = send(request("/designer/x4apps").header("Content-Type", "application/xml").PUT(BodyPublishers.ofString(String.format(APP, "2.0")))).body();
		assertTrue(updated.contains("<name>I7App</name><version>2.0</version>"), updated);
		assertTrue(get("/designer/x4apps").body().contains("<version>2.0</version>"));
		HttpResponse<byte[]> built = download("/designer/x4apps/I7App");
		// The download is named after the app's name and version.
		assertEquals("attachment; filename=\"I7App-2.0.zip\"", built.headers().firstValue("Content-Disposition").orElse(null));
		// The zip holds the project's files under the project folder, here main.wrf exactly as
		// written.
		assertEquals("<process/>", unzip(built.body()).get("I7App/main.wrf"));
		// Neither the delete answer nor the later list contains the app.
		assertFalse(send(request("/designer/x4apps/I7App").DELETE()).body().contains("I7App"));
		assertFalse(get("/designer/x4apps").body().contains("I7App"));
	}

	@Test
	void licenceIsNeverLoadedAndEveryUploadIsRefused() {
		String none = "<licenseLoaded>false</licenseLoaded>";
		assertTrue(get("/designer/license").body().contains(none));
		String upload = postBytes("/designer/license", "I7 licence".getBytes(UTF_8)).body();
		// An upload is answered as refused and leaves the licence unloaded.
		assertTrue(upload.contains(none) && upload.contains("refused"), upload);
		assertTrue(get("/designer/license").body().contains(none));
	}

	@Test
	void rescanFindsMalformedXmlUntilItIsMended() throws IOException {
		Path file = project(REPOSITORY, "I7Problems").resolve("bad.xml");
		Files.writeString(file, "<broken");
		// A rescan of repository 1 finds the broken file and lists it by its path within the
		// repository.
		assertEquals(200, get("/designer/problems/1/rescan").statusCode());
		assertTrue(get("/designer/problems/1").body().contains("<path>I7Problems/bad.xml</path>"));
		Files.writeString(file, "<mended/>");
		get("/designer/problems/1/rescan");
		// After the file is mended, a second rescan drops it from the list.
		assertFalse(get("/designer/problems/1").body().contains("I7Problems/bad.xml"));
	}

	@Test
	void legacyToolsStreamTheirDocumentsWithMimeTypeAndEncoding() {
		// The copybook text starts at the eighth column. The level 05 field comes back as an item
		// with its name and picture.
		assertXml(postBytes(LEGACY + "cobolCopybookToXml", "       01 I7-REC.\n       05 I7-ID PIC 9(5).\n".getBytes(UTF_8)),
				"<item level=\"05\" name=\"I7-ID\" pic=\"9(5)\"/>");
		String placeholders = "<placeholders><placeholder group=\"I7\" key=\"K\">v</placeholder></placeholders>";
		// Posted placeholders are returned as stored, and a later GET reads the same.
		assertXml(post(LEGACY + "placeholders", placeholders), placeholders);
		assertXml(get(LEGACY + "placeholders"), placeholders);
		String bpmn = "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"><process><startEvent/><task/><userTask/></process></definitions>";
		// Of the start event, task and user task, only the two tasks become modules, numbered from
		// 1.
		assertXml(postBytes(LEGACY + "importBpmn", bpmn.getBytes(UTF_8)), "<process><module id=\"1\"/><module id=\"2\"/></process>");
		// The table creation reports an update count of 0 and the insert one of 1. The SELECT
		// returns the row with named columns.
		assertXml(postBytes(LEGACY + "executeSql", "CREATE TABLE I7T(ID INT)".getBytes(UTF_8)), "updateCount=\"0\"");
		assertXml(postBytes(LEGACY + "executeSql", "INSERT INTO I7T VALUES(7)".getBytes(UTF_8)), "updateCount=\"1\"");
		assertXml(postBytes(LEGACY + "executeSql", "SELECT ID FROM I7T".getBytes(UTF_8)), "<row><column name=\"ID\">7</column></row>");
		// The structure of schema PUBLIC lists the new table as a base table with its column.
		assertXml(postBytes(LEGACY + "loadDatabaseStructure", "PUBLIC".getBytes(UTF_8)), "name=\"I7T\" type=\"BASE TABLE\"><column name=\"ID\"");
	}

	@Test
	void adaptersAreListedAndExportedAsWildflyModule() throws IOException {
		// A folder under 0/Adapters is enough for the adapter to be listed.
		Files.createDirectories(X4DB.resolve("0/Adapters/I7Adapter"));
		assertTrue(get("/designer/adapters/list").body().contains("<adapter>I7Adapter</adapter>"));
		Files.writeString(Files.createDirectories(project(REPOSITORY, "I7Adapter").resolve("lib")).resolve("i7.jar"), "jar");
		HttpResponse<byte[]> export = download("/designer/adapters/export/I7Adapter");
		// Unlike the app download, the export carries no file name.
		assertEquals("attachment", export.headers().firstValue("Content-Disposition").orElse(null));
		Map<String, String> zip = unzip(export.body());
		// The module descriptor comes first, and the jar from the project's lib folder sits beside
		// it.
		assertEquals(List.of("modules/I7Adapter/main/module.xml", "modules/I7Adapter/main/i7.jar"), List.copyOf(zip.keySet()));
		assertTrue(zip.get("modules/I7Adapter/main/module.xml").contains("<resource-root path=\"i7.jar\"/>"));
	}

	@Test
	void placeholderRenamesRewriteTheirFileTypesOfEditableRepositoriesOnly() throws IOException {
		// Holds the key in upper case, in lower case, and embedded in other letters, to show which
		// forms a rename touches.
		String text = "<x>PARAM_I7DB_URL PARAM_I7DB_USER param_i7db_url xPARAM_I7DB_URLx</x>";
		List<String> files = List.of("a.bpm", "a.wrf", "a.tra", "a.fa", "a.xsl", "a.rep", "a.pld", "a.xml");
		for (String repository : List.of(REPOSITORY, READ_ONLY_REPOSITORY)) {
			Path project = project(repository, "I7Placeholders");
			for (String file : files) {
				Files.writeString(project.resolve(file), text);
			}
			// Reload makes each repository pick up the files written on disk.
			send(request("/designer/project/reload").setHeader("X-Repository", repository));
		}
		// First the key URL becomes LINK in group I7DB, then the whole group becomes I7NEW.
		assertEquals(200, post("/designer/placeholder/rename/I7DB/URL", "<renamePlaceholderRequest><group>I7DB</group><key>LINK</key></renamePlaceholderRequest>").statusCode());
		assertEquals(200, post("/designer/placeholder/rename/I7DB", "<renamePlaceholderGroupRequest><group>I7NEW</group></renamePlaceholderGroupRequest>").statusCode());
		for (String repository : List.of(REPOSITORY, READ_ONLY_REPOSITORY)) {
			for (String file : files) {
				// Only repository 1 changes, and there only the .bpm, .wrf, .tra, .fa, .xsl and
				// .rep files. The .pld and .xml files and the read-only repository keep the text.
				boolean renamed = repository.equals(REPOSITORY) && !file.equals("a.pld") && !file.equals("a.xml");
				// Matching is case-sensitive and also hits the key inside a longer word. Both
				// upper-case uses of URL become I7NEW_LINK, USER changes only its group, and the
				// lower-case form stays as it was.
				String expected = renamed ? "PARAM_I7NEW_LINK PARAM_I7NEW_USER param_i7db_url xPARAM_I7NEW_LINKx" : text;
				String actual = Files.readString(X4DB.resolve(repository + "/I7Placeholders/" + file));
				assertTrue(actual.contains(expected), repository + "/" + file + ": " + actual);
			}
		}
	}

	/**
	 * Creates the project folder, or reuses it, and writes a version 6.0.0 project descriptor
	 * named after it.
	 */
	private static Path project(String repository, String name) throws IOException {
		Path folder = Files.createDirectories(X4DB.resolve(repository).resolve(name));
		Files.writeString(folder.resolve(name + ".project"), "<project><name>" + name + "</name><version>6.0.0</version></project>");
		return folder;
	}

	private static HttpResponse<byte[]> download(String path) {
		// Replaces the default XML Accept header with octet-stream.
		return sendForBytes(request(path).setHeader("Accept", "application/octet-stream"));
	}

	/**
	 * Maps each entry name to its UTF-8 text and keeps the zip's entry order, which the adapter
	 * check compares.
	 */
	private static Map<String, String> unzip(byte[] zip) throws IOException {
		Map<String, String> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(in.readAllBytes(), UTF_8));
			}
		}
		return entries;
	}

	private static void assertXml(HttpResponse<String> response, String part) {
		// Every legacy tool answers as UTF-8 XML.
		assertEquals("application/xml;charset=UTF-8", response.headers().firstValue("Content-Type").orElse(null));
		assertTrue(response.body().contains(part), response.body());
	}
}
