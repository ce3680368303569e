// Stand-in for the X4 server's RepositoryValidatorRegistry: checks a repository's XML files for well-formedness and keeps the problems.
package de.lanritro.x4.server.problem;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.exceptions.RepositoryNotFoundException;
import de.lanritro.x4.server.shared.problem.Problem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public enum RepositoryValidatorRegistry {
	INSTANCE;

	/** The extensions of the files whose text is meant to be XML. */
	private static final Set<String> XML_EXTENSIONS = Set.of("xml", "wrf", "bpm", "pld", "tra", "fa", "xsl", "rep", "project");

	private final Map<String, List<Problem>> problems = new ConcurrentHashMap<>();

	/** Checks each XML file of the repository; without force only when the repository has not been analysed yet. */
	public void analyze(String repository, boolean force) {
		if (!force && problems.containsKey(repository)) {
			return;
		}
		Path folder = Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath"), repository);
		if (!Files.isDirectory(folder)) {
			throw new RepositoryNotFoundException(repository);
		}
		List<Problem> found = new ArrayList<>();
		try (Stream<Path> files = Files.walk(folder)) {
			for (Path file : files.filter(e -> Files.isRegularFile(e) && isXmlFile(e)).sorted().collect(Collectors.toList())) {
				String message = wellFormednessError(file);
				if (message != null) {
					found.add(new Problem(folder.relativize(file).toString().replace('\\', '/'), message));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		problems.put(repository, found);
	}

	/** The problems that the last analysis of the repository found; none when it was never analysed. */
	public Collection<Problem> getProblemsForRepository(String repository) {
		return problems.getOrDefault(repository, List.of());
	}

	private static boolean isXmlFile(Path file) {
		String name = file.getFileName().toString();
		return name.lastIndexOf('.') >= 0 && XML_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1));
	}

	private static String wellFormednessError(Path file) throws IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(file.toFile(), new DefaultHandler());
			return null;
		} catch (SAXParseException e) {
			return "Line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
		} catch (SAXException | ParserConfigurationException e) {
			return e.getMessage();
		}
	}
}
