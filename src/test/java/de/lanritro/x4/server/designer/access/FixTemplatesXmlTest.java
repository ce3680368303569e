/*
 * Checks that FixTemplatesXml.main, run with no arguments, gives each template in
 * 0/Templates/Templates.xml under its fixed root a fresh random id. Two templates that share one
 * id must end up with different ids, each in canonical UUID form. The test writes the file, runs
 * the tool, reads the ids back with a regex and then deletes the whole root.
 */
package de.lanritro.x4.server.designer.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FixTemplatesXmlTest {

	@Test
	void everyTemplateGetsANewRandomId() throws Exception {
		// On Linux the fixed root is one folder of that name in the working directory.
		Path root = Paths.get("C:\\X4\\X4-6.0.0\\Server\\X4DB");
		// Skips the test when the root already exists, so the finally block never deletes a folder
		// the test did not create.
		assumeFalse(Files.exists(root));
		Path file = root.resolve("0/Templates/Templates.xml");
		Files.createDirectories(file.getParent());
		try {
			// Both templates carry the same id 5-a, so the test passes only if each gets a new id.
			Files.writeString(file, "<templates><template><id>5-a</id><fileName>f</fileName></template><template><id>5-a</id></template></templates>");
			FixTemplatesXml.main(new String[0]);
			Matcher ids = Pattern.compile("<id>([^<]+)</id>").matcher(Files.readString(file));
			ids.find();
			String first = ids.group(1);
			ids.find();
			assertNotEquals(first, ids.group(1));
			// Parsing and printing again gives the same text only for the lowercase, hyphenated
			// UUID form.
			assertEquals(first, UUID.fromString(first).toString());
			assertEquals(ids.group(1), UUID.fromString(ids.group(1)).toString());
		} finally {
			MoreFiles.deleteRecursively(root, RecursiveDeleteOption.ALLOW_INSECURE);
		}
	}
}
