/*
 * Stamps creation and last-update attributes onto the root element of XML workflow files (process
 * file types or pld) as they pass through the repository write, copy and move hooks. New writes
 * and copies get createdby/created plus the lastupdate pair, while overwrites and moves only
 * refresh lastupdate and lastupdateby. The user name comes from the X-UserName header of the
 * request bound to the current thread by DesignerContextFilter, or "System" when there is none.
 * Each rewrite parses and closes the incoming stream and hands back a new in-memory,
 * pretty-printed stream. The hooks apply only after serverStarted has registered this instance
 * with RepositoryRegistry.
 */
package de.lanritro.x4.server.designer.access;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.designer.access.auth.DesignerContextFilter;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.project.repository.InputStreamProcessing;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DesignerRepositoryListener extends RepositoryListenerAdapter implements BootstrapListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(DesignerRepositoryListener.class);

	private static final String CREATED = "created";
	private static final String CREATEDBY = "createdby";
	private static final String LASTUPDATE = "lastupdate";
	private static final String LASTUPDATEBY = "lastupdateby";
	/**
	 * Day and month carry no leading zeros and the hour is 24-hour; a new SimpleDateFormat is
	 * built per call because that class is not thread-safe.
	 */
	private static final String DATE_FORMAT = "d. M. yyyy HH:mm:ss";

	@Override
	public InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream) {

		// Non-workflow paths fall through and keep the caller's original stream. existingFile true
		// means an overwrite, so the created stamps already in the file are kept.
		if (isWorkflow(path)) {
			if (existingFile) {
				return setUpdate(inputStream);
			} else {
				return addCreator(inputStream);
			}
		}

		return inputStream;

	}

	@Override
	public InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream) {

		// The target's type decides, and a copy counts as a new file: setAttribute replaces any
		// created/createdby values carried over from the source.
		if (isWorkflow(target)) {
			return InputStreamProcessing.newInputStream(addCreator(inputStream));
		}

		return InputStreamProcessing.noProcessing();

	}

	@Override
	public InputStreamProcessing beforeMove(RepositoryPath source, RepositoryPath target, InputStream inputStream) {

		// A move keeps the original creator stamps and only records who changed it last.
		if (isWorkflow(target)) {
			return InputStreamProcessing.newInputStream(setUpdate(inputStream));
		}

		return InputStreamProcessing.noProcessing();

	}

	private boolean isWorkflow(RepositoryPath path) {
		return path.getFileType().isProcess() || path.getFileType() == FileType.pld;
	}

	private InputStream addCreator(InputStream inputStream) {
		// Try-with-resources closes the caller's stream once it is parsed, so callers must use the
		// returned byte stream instead. An IOException is logged and rethrown as
		// RepositoryException.
		try (InputStream closeInputStream = inputStream) {

			Document doc = new XmlTools().readFrom(closeInputStream);
			setCreatedInformation(doc);

			return new ByteArrayInputStream(new XmlTools().asBytesPrettyPrinted(doc));
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	private InputStream setUpdate(InputStream inputStream) {
		try (InputStream closeInputStream = inputStream) {

			Document doc = new XmlTools().readFrom(closeInputStream);
			setUpdatedInformation(doc);

			return new ByteArrayInputStream(new XmlTools().asBytesPrettyPrinted(doc));
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	private Document setCreatedInformation(Document doc) {
		Element rootElement = doc.getDocumentElement();

		String currentUser = getCurrentUser();
		rootElement.setAttribute(CREATED, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		rootElement.setAttribute(CREATEDBY, currentUser);

		// Each setter takes its own new Date(), so created and lastupdate can differ by a second
		// when a second boundary falls between the two calls.
		return setUpdatedInformation(doc);
	}

	private Document setUpdatedInformation(Document doc) {
		Element rootElement = doc.getDocumentElement();

		String currentUser = getCurrentUser();
		rootElement.setAttribute(LASTUPDATE, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		rootElement.setAttribute(LASTUPDATEBY, currentUser);

		return doc;
	}

	private String getCurrentUser() {
		// Empty when no request is bound to this thread or the header is missing, which happens
		// for calls outside a filtered request.
		return DesignerContextFilter.getCurrentUserFromRequestContext().orElse("System");
	}

	@Override
	public void serverStarted() {
		RepositoryRegistry.getInstance().addListener(this);
	}

	/**
	 * Both remaining lifecycle callbacks do nothing; registration happens only at server start.
	 */
	@Override
	public void licenseLoaded() {
	}

	@Override
	public void serverShutdown() {
	}

}
