// Stand-in for the X4 server's XsltValidationRequest: the stylesheet to validate.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XsltValidationRequest {

	private RepositoryPath path;

	public XsltValidationRequest() {
	}

	public RepositoryPath getPath() {
		return path;
	}
}
