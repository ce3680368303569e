// Stand-in for the X4 server's NativeAdapterController: exports an adapter project's jars as a WildFly module.
package de.lanritro.x4.server.adapter;

import static com.google.common.xml.XmlEscapers.xmlAttributeEscaper;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.project.repository.exception.ProjectNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NativeAdapterController {

	/** A zip of modules/<project>/main/module.xml, naming the project's .jar files as resources, and those jars. */
	public InputStream exportAsWildflyModule(String repository, String project) {
		Path folder = Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath"), repository, project);
		if (!Files.isDirectory(folder)) {
			throw new ProjectNotFoundException(project);
		}
		String main = "modules/" + project + "/main/";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (Stream<Path> files = Files.walk(folder); ZipOutputStream out = new ZipOutputStream(zip)) {
			List<Path> jars = files.filter(e -> Files.isRegularFile(e) && e.getFileName().toString().endsWith(".jar")).sorted().collect(Collectors.toList());
			StringBuilder module = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<module xmlns=\"urn:jboss:module:1.9\" name=\"")
					.append(xmlAttributeEscaper().escape(project)).append("\">\n\t<resources>\n");
			for (Path jar : jars) {
				module.append("\t\t<resource-root path=\"").append(xmlAttributeEscaper().escape(jar.getFileName().toString())).append("\"/>\n");
			}
			out.putNextEntry(new ZipEntry(main + "module.xml"));
			out.write(module.append("\t</resources>\n</module>\n").toString().getBytes(StandardCharsets.UTF_8));
			for (Path jar : jars) {
				out.putNextEntry(new ZipEntry(main + jar.getFileName()));
				Files.copy(jar, out);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new ByteArrayInputStream(zip.toByteArray());
	}
}
