// Stand-in for the X4 server's SaveDebugDocumentRequest: where to save a debug document.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SaveDebugDocumentRequest {

	private RepositoryPath path;

	public SaveDebugDocumentRequest() {
	}

	public RepositoryPath getPath() {
		return path;
	}
}
