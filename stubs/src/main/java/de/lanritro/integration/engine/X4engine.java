// Stand-in for the X4 engine's X4engine: one process instance of the small process format, run module by module.
package de.lanritro.integration.engine;

import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.debug.impl.DebugResultCallback;
import de.lanritro.integration.engine.debug.impl.DebugResultEvent;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.exception.ProcessExecutionException;
import de.lanritro.x4.server.shared.debug.DebugExecutionResult.Status;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class X4engine {

	private final String repository;
	private final RepositoryPath processPath;
	private final EngineContext engineContext;
	private final Map<String, String> parameters;
	private final X4Document input;
	private final List<Element> modules = new ArrayList<>();
	private String engineInitError = "";
	private DebugHandler debugHandler;

	X4engine(String repository, String repositoryPathString, String parentStackPath, Map<String, String> parameters,
			X4Document input, DebugHandler debugHandler) {
		this.repository = repository;
		this.processPath = toRepositoryPath(repositoryPathString);
		this.engineContext = new EngineContext(parentStackPath, repositoryPathString);
		this.parameters = new LinkedHashMap<>(parameters);
		this.input = input;
		this.debugHandler = debugHandler;
		try {
			Element process = parse(root().resolve(repository).resolve(repositoryPathString)).getDocumentElement();
			for (Node node = process.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && ((Element) node).getAttribute("id").matches("\\d+")) {
					modules.add((Element) node);
				}
			}
			if (modules.isEmpty()) {
				engineInitError = "Process has no modules: " + repositoryPathString;
			}
		} catch (NoSuchFileException e) {
			engineInitError = "Process not found: " + repositoryPathString;
		} catch (IOException | SAXException e) {
			engineInitError = "Cannot read process " + repositoryPathString + ": " + e.getMessage();
		}
	}

	public EngineContext getEngineContext() {
		return engineContext;
	}

	/** Empty when the process could be read. */
	public String getEngineInitError() {
		return engineInitError;
	}

	public void setDebugHandler(DebugHandler debugHandler) {
		this.debugHandler = debugHandler;
	}

	/**
	 * Runs the process and gives its last document; a failing module or debug handler ends the run with
	 * its exception. The debug handler is closed when the run ends.
	 */
	public X4Document execute() {
		try {
			if (!engineInitError.isEmpty()) {
				throw new ProcessExecutionException(engineInitError);
			}
			Map<String, String> placeholders = readPlaceholders();
			// One parent frame per process that owns this one, outermost first.
			ProcessCallstack<X4Document> parent = null;
			List<String> stack = engineContext.getProcessStack();
			for (String owner : stack.subList(0, stack.size() - 1)) {
				parent = new ProcessCallstack<>(engineContext.getId(), UUID.randomUUID(), toRepositoryPath(owner), 0,
						repository, parent, null, Map.of(), Map.of(), Map.of());
			}
			return run(parent, engineContext.getId(), placeholders);
		} finally {
			if (debugHandler != null) {
				debugHandler.close();
			}
		}
	}

	private X4Document run(ProcessCallstack<X4Document> parent, UUID rootId, Map<String, String> placeholders) {
		X4Document document = input;
		Map<String, X4Document> variables = new LinkedHashMap<>();
		for (Element module : modules) {
			ProcessCallstack<X4Document> callstack = new ProcessCallstack<>(rootId, engineContext.getId(), processPath,
					Integer.parseInt(module.getAttribute("id")), repository, parent, document, variables, placeholders,
					parameters);
			Optional<DebugResultCallback> callback = debugHandler == null ? Optional.empty()
					: debugHandler.handleExecution(callstack);
			long start = System.currentTimeMillis();
			X4Document result;
			try {
				result = runModule(module, callstack, variables, placeholders);
			} catch (RuntimeException e) {
				callback.ifPresent(c -> c.handleResult(new DebugResultEvent<>(callstack, null, e.getMessage(), Status.ERROR,
						System.currentTimeMillis() - start)));
				throw e;
			}
			callback.ifPresent(c -> c.handleResult(
					new DebugResultEvent<>(callstack, result, null, Status.OK, System.currentTimeMillis() - start)));
			document = result;
		}
		return document;
	}

	private X4Document runModule(Element module, ProcessCallstack<X4Document> callstack, Map<String, X4Document> variables,
			Map<String, String> placeholders) {
		X4Document document = callstack.getDocumentOnPipe().orElse(null);
		Element content = firstChildElement(module);
		if (module.hasAttribute("process")) {
			document = runSubProcess(module.getAttribute("process"), callstack, document, placeholders);
		} else if (content != null) {
			document = X4DocumentFactory.createX4Document(serialize(content), "UTF-8", "application/xml");
		} else if (!module.getTextContent().isBlank()) {
			document = X4DocumentFactory.createX4Document(module.getTextContent().trim().getBytes(StandardCharsets.UTF_8),
					"UTF-8", "text/plain");
		}
		if (module.hasAttribute("variable")) {
			variables.put(module.getAttribute("variable"), requireDocument(document, callstack));
		}
		if (module.hasAttribute("parameter")) {
			X4Document value = requireDocument(document, callstack);
			Charset charset = value.getEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(value.getEncoding());
			parameters.put(module.getAttribute("parameter"), new String(value.getAsByteArray(), charset));
		}
		return document;
	}

	/** Runs the sub-process in this run: its own instance id, the calling module's callstack as parent. */
	private X4Document runSubProcess(String repositoryPathString, ProcessCallstack<X4Document> callstack,
			X4Document document, Map<String, String> placeholders) {
		X4engine subProcess = new X4engine(repository, repositoryPathString,
				engineContext.getParentStackPath() + "." + callstack.getActionId() + "[1]", parameters, document,
				debugHandler);
		if (!subProcess.engineInitError.isEmpty()) {
			throw new ProcessExecutionException(subProcess.engineInitError);
		}
		subProcess.engineContext.getProcessStack().addAll(0, engineContext.getProcessStack());
		return subProcess.run(callstack, callstack.getRootProcessInstanceId(), placeholders);
	}

	private X4Document requireDocument(X4Document document, ProcessCallstack<X4Document> callstack) {
		if (document == null) {
			throw new ProcessExecutionException("Module " + callstack.getActionId() + ": no document on the pipe.");
		}
		return document;
	}

	private RepositoryPath toRepositoryPath(String repositoryPathString) {
		List<String> segments = PathSegments.toPathSegments(repositoryPathString);
		return new RepositoryPath(repository, segments.get(0), false, segments.subList(1, segments.size()));
	}

	/** The custom placeholders of configuration file Placeholders.xml as PARAM_group_key. */
	private static Map<String, String> readPlaceholders() {
		Path file = root().resolve("0").resolve("Placeholders.xml");
		Map<String, String> placeholders = new LinkedHashMap<>();
		if (Files.exists(file)) {
			try {
				NodeList nodes = parse(file).getElementsByTagName("placeholder");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element placeholder = (Element) nodes.item(i);
					placeholders.put("PARAM_" + placeholder.getAttribute("group") + "_" + placeholder.getAttribute("key"),
							placeholder.getTextContent());
				}
			} catch (IOException | SAXException e) {
				throw new ProcessExecutionException("Cannot read Placeholders.xml: " + e.getMessage(), e);
			}
		}
		return placeholders;
	}

	private static Element firstChildElement(Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	private static byte[] serialize(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(element), new StreamResult(bytes));
			return bytes.toByteArray();
		} catch (TransformerException e) {
			throw new ProcessExecutionException(e.getMessage(), e);
		}
	}

	private static Document parse(Path file) throws IOException, SAXException {
		try (InputStream stream = Files.newInputStream(file)) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Path root() {
		return Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath"));
	}
}
