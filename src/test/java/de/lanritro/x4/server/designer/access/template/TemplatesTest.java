/*
 * Covers file and folder templates under /designer/template and project templates under
 * /designer/projectTemplate. Tests check both the HTTP answers and what is stored under the
 * Templates folder of repository 0. Templates are made from files of test projects named with a
 * leading 5 and used again to create files. Archives for import and validation are built in memory
 * by zip. This lets tests feed well-formed, malformed and path-escaping entries without fixture
 * files.
 */
package de.lanritro.x4.server.designer.access.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import de.lanritro.x4.server.designer.access.StandInServerTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class TemplatesTest extends StandInServerTest {

	/**
	 * Stored templates live in one subfolder per type: File, Folder and Project.
	 */
	private static final Path TEMPLATES = X4DB.resolve("0/Templates");
	/**
	 * Fixed id, so the tests can find this template in the list and delete it again.
	 */
	private static final String UUID = "5a5a5a5a-0000-4000-8000-00000000005a";

	@Test
	void fileTemplateIsAddedSavedUsedAndDeleted() throws IOException {
		// The file text contains its own project path. Stored as a template it becomes
		// $$rootPath$#, and using the template at b/y.txt fills in the new path.
		project("5F", "a/x.txt", "see 5F/a/x.txt");
		String id = add("File", "5f.txt", "5F", false, "a", "x.txt");
		assertEquals("see $$rootPath$#", Files.readString(TEMPLATES.resolve("File/5f.txt")));
		// PUT changes the file name and description. The final check looks for 5g.txt, so the
		// stored file follows the rename.
		assertEquals(200, send(request("/designer/template").header("Content-Type", "application/xml").PUT(BodyPublishers.ofString(
				"<template><id>" + id + "</id><fileName>5g.txt</fileName><description>D</description></template>"))).statusCode());
		assertTrue(get("/designer/template").body().contains("<id>" + id + "</id><type>File</type><fileName>5g.txt</fileName><description>D</description>"));
		assertEquals(200, createFrom(id, "5F", false, "b", "y.txt"));
		assertEquals("see 5F/b/y.txt", Files.readString(X4DB.resolve("1/5F/b/y.txt")));
		assertEquals(204, delete(id));
		assertFalse(get("/designer/template").body().contains(id));
		assertFalse(Files.exists(TEMPLATES.resolve("File/5g.txt")));
	}

	@Test
	void folderTemplateRecreatesItsTreeAndSurvivesExportAndImport() throws IOException {
		// s.txt does not exist; the path is only text inside m.txt, and the folder template
		// rewrites it from d to t.
		project("5D", "d/m.txt", "call 5D/d/s.txt");
		project("5D", "d/e/f.txt", "f");
		String id = add("Folder", "5d", "5D", true, "d");
		assertEquals(200, createFrom(id, "5D", true, "t"));
		assertEquals("call 5D/t/s.txt", Files.readString(X4DB.resolve("1/5D/t/m.txt")));
		assertEquals("f", Files.readString(X4DB.resolve("1/5D/t/e/f.txt")));
		// TreeMap snapshot of the stored tree. After export, delete and import it must match entry
		// for entry.
		Map<String, String> tree = tree(TEMPLATES.resolve("Folder/5d"));
		byte[] zip = sendForBytes(request("/designer/template/export").header("Content-Type", "application/xml")
				.POST(BodyPublishers.ofString("<templates><template><id>" + id + "</id></template></templates>"))).body();
		assertEquals(204, delete(id));
		assertEquals(200, postBytes("/designer/template/import", zip).statusCode());
		assertEquals(tree, tree(TEMPLATES.resolve("Folder/5d")));
		assertTrue(get("/designer/template").body().contains("<id>" + id + "</id><type>Folder</type><fileName>5d</fileName>"));
	}

	@Test
	void importRefusesUnsafeEntriesAndZipsWithoutTemplatesXml() {
		String xml = "<templates><template><id>5-evil</id><type>File</type><fileName>5e.txt</fileName></template></templates>";
		// Rejected names are an absolute name, a name with a "." segment, and a name climbing out
		// with "..". Each zip also holds a valid Templates.xml, so only the entry name causes the
		// 500.
		for (String entry : List.of("/5e.txt", "File/./5e.txt", "File/../../5e.txt")) {
			assertEquals(500, postBytes("/designer/template/import", zip(entry, "x", "Templates.xml", xml)).statusCode());
		}
		// A zip without Templates.xml is refused too; afterwards neither the listed template nor
		// the file may exist.
		assertEquals(500, postBytes("/designer/template/import", zip("File/5e.txt", "x")).statusCode());
		assertFalse(get("/designer/template").body().contains("5-evil"));
		assertFalse(Files.exists(TEMPLATES.resolve("File/5e.txt")));
	}

	@Test
	void createFromRefusesLibrariesAndUnknownTemplates() {
		post("/designer/project/5L", "<createProjectRequest><projectType>library</projectType></createProjectRequest>");
		// The library project answers 400, while the same unknown id in an ordinary project
		// answers 500, so the two refusals differ by status.
		assertEquals(400, createFrom("5-none", "5L", false, "x.txt"));
		project("5U", "a.txt", "a");
		assertEquals(500, createFrom("5-none", "5U", false, "x.txt"));
		assertFalse(Files.exists(X4DB.resolve("1/5U/x.txt")));
	}

	@Test
	void projectTemplateIsListedCheckedStoredUsedAndDeleted() throws IOException {
		// Starts from no project templates. Listing then answers an empty response and recreates
		// the folder.
		MoreFiles.deleteRecursively(TEMPLATES.resolve("Project"), RecursiveDeleteOption.ALLOW_INSECURE);
		assertTrue(get("/designer/projectTemplate/list").body().endsWith("<projectTemplateResponse/>"));
		assertTrue(Files.isDirectory(TEMPLATES.resolve("Project")));
		// An index with id and name, plus one project folder a holding a.project at version 6.0.0
		// and x.txt.
		byte[] zip = zip("index.xml", "<index><id>" + UUID + "</id><name>5T</name></index>", "a/a.project",
				"<project><name>a</name><version>6.0.0</version></project>", "a/x.txt", "x");
		assertTrue(postBytes("/designer/projectTemplate/isvalidImportProjectTemplate", zip).body().contains("<valid>true</valid><exists>false</exists>"));
		assertEquals(200, postBytes("/designer/projectTemplate/writeProjectTemplate", zip).statusCode());
		assertTrue(get("/designer/projectTemplate/list").body().contains("<id>" + UUID + "</id><name>5T</name>"));
		// The same zip now reports exists true, because writing stored it under its id.
		assertTrue(postBytes("/designer/projectTemplate/isvalidImportProjectTemplate", zip).body().contains("<valid>true</valid><exists>true</exists>"));
		// The new project 5P gets x.txt at its root, taken from folder a, and a 5P.project with
		// its name set to 5P.
		assertEquals(200, post("/designer/projectTemplate/createFromTemplate/5P",
				"<createProjectRequest><templateId>" + UUID + "</templateId></createProjectRequest>").statusCode());
		assertEquals("x", Files.readString(X4DB.resolve("1/5P/x.txt")));
		assertTrue(Files.readString(X4DB.resolve("1/5P/5P.project")).contains("<name>5P</name>"));
		// The template to delete is named by posting the same zip.
		assertEquals(200, postBytes("/designer/projectTemplate/deleteProjectTemplate", zip).statusCode());
		assertFalse(get("/designer/projectTemplate/list").body().contains(UUID));
	}

	@Test
	void projectTemplateRulesRefuseWhatIsNotAValidTemplate() {
		// Replaces each '5' with '6', giving an id of the same shape that differs from UUID.
		String other = UUID.replace('5', '6');
		String valid = "/designer/projectTemplate/isvalidImportProjectTemplate", write = "/designer/projectTemplate/writeProjectTemplate";
		// Rule by rule: an id that is no UUID, or index.xml below the root, is invalid. Version
		// 7.0.0 answers 409, an id containing "../" answers 400, b.project inside folder a answers
		// 400, and an unknown element in index.xml answers 500.
		assertTrue(postBytes(valid, zip("index.xml", "<index><id>5-no-uuid</id></index>")).body().contains("<valid>false</valid>"));
		assertTrue(postBytes(valid, zip("sub/index.xml", index(other))).body().contains("<valid>false</valid>"));
		assertEquals(409, postBytes(write, zip("index.xml", index(other), "a/a.project", "<project><version>7.0.0</version></project>")).statusCode());
		assertEquals(400, postBytes(write, zip("index.xml", index("../5x"), "a/a.project", "<project><version>6.0.0</version></project>")).statusCode());
		assertEquals(400, postBytes(write, zip("index.xml", index(other), "a/b.project", "<project><version>6.0.0</version></project>")).statusCode());
		assertEquals(500, postBytes(write, zip("index.xml", "<index><id>" + other + "</id><x/></index>", "a/a.project", "<project/>")).statusCode());
		// No refused zip may leave a file, including one outside the Project folder.
		assertFalse(Files.exists(TEMPLATES.resolve("Project/" + other + ".x4projecttemplate")));
		assertFalse(Files.exists(TEMPLATES.resolve("5x.x4projecttemplate")));
	}

	private static String index(String id) {
		return "<index><id>" + id + "</id></index>";
	}

	private static void project(String project, String file, String content) {
		post("/designer/project/" + project, "<createProjectRequest/>");
		assertEquals(200, postBytes("/designer/project/" + project + "/" + file, content.getBytes(StandardCharsets.UTF_8)).statusCode());
	}

	private static String add(String type, String fileName, String project, boolean directory, String... segments) {
		String body = post("/designer/template", "<addTemplateRequest><template><type>" + type + "</type><fileName>" + fileName
				+ "</fileName></template><projectName>" + project + "</projectName><file>" + repositoryPath(project, directory, segments) + "</file></addTemplateRequest>").body();
		// The first <id> element of the answer is taken as the new template id.
		Matcher id = Pattern.compile("<id>([^<]+)</id>").matcher(body);
		assertTrue(id.find(), body);
		return id.group(1);
	}

	private static int createFrom(String id, String project, boolean directory, String... segments) {
		return post("/designer/template/createfrom/" + id, "<createFromTemplateRequest><projectName>" + project + "</projectName><path>"
				+ repositoryPath(project, directory, segments) + "</path></createFromTemplateRequest>").statusCode();
	}

	private static int delete(String id) {
		// HttpRequest has no DELETE builder with a body, so method("DELETE", …) sends the template
		// element.
		return send(request("/designer/template").header("Content-Type", "application/xml")
				.method("DELETE", BodyPublishers.ofString("<template><id>" + id + "</id></template>"))).statusCode();
	}

	private static Map<String, String> tree(Path root) throws IOException {
		Map<String, String> tree = new TreeMap<>();
		for (Path path : MoreFiles.fileTraverser().depthFirstPreOrder(root)) {
			// Keys are paths relative to root, with the root itself as the empty string.
			// Directories map to "/" and files to their text, so equal maps mean equal trees.
			tree.put(root.relativize(path).toString(), Files.isDirectory(path) ? "/" : Files.readString(path));
		}
		return tree;
	}

	/** A zip of the given entry names and contents, in turn. */
	private static byte[] zip(String... entries) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Names and contents alternate, so the count must be even; an odd count throws
			// ArrayIndexOutOfBoundsException on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Read only after try-with-resources has closed the stream, which writes the zip's central
		// directory.
		return bytes.toByteArray();
	}
}
