// Stand-in for the X4 server's XsltController: runs and validates the XSLT stylesheets of a repository.
package de.lanritro.x4.server.repository.xslt;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltController {

	/** Transforms an empty document. */
	public X4Document executeXslt(RepositoryPath path) {
		return transform(path, new DOMSource());
	}

	/** Transforms the XML text input. */
	public X4Document executeXslt(RepositoryPath path, String input) {
		return transform(path, new StreamSource(new StringReader(input)));
	}

	/** Throws ProjectException with the compiler's message when the stylesheet does not compile. */
	public void validateXslt(RepositoryPath path) {
		compile(path);
	}

	private X4Document transform(RepositoryPath path, Source input) {
		Templates templates = compile(path);
		String method = templates.getOutputProperties().getProperty(OutputKeys.METHOD);
		try {
			Transformer transformer = templates.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			transformer.transform(input, new StreamResult(output));
			return X4DocumentFactory.createX4Document(output.toByteArray(), "UTF-8", toMimeType(method));
		} catch (TransformerException e) {
			throw new ProjectException(e.getMessage(), e);
		}
	}

	private Templates compile(RepositoryPath path) {
		Path file = Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath")).resolve(path.getRepository())
				.resolve(path.toRepositoryPathString());
		if (!Files.isRegularFile(file)) {
			throw new ProjectPathNotFoundException("Stylesheet not found: " + path.toX4dbPathString());
		}
		try {
			return TransformerFactory.newInstance().newTemplates(new StreamSource(file.toFile()));
		} catch (TransformerConfigurationException e) {
			throw new ProjectException(e.getMessage(), e);
		}
	}

	private static String toMimeType(String method) {
		if ("html".equals(method)) {
			return "text/html";
		}
		return "text".equals(method) ? "text/plain" : "application/xml";
	}
}
