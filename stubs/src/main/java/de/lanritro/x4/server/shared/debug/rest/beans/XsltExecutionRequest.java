// Stand-in for the X4 server's XsltExecutionRequest: the stylesheet to run and its XML input, if any.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XsltExecutionRequest {

	private RepositoryPath path;
	private String input;

	public XsltExecutionRequest() {
	}

	public RepositoryPath getPath() {
		return path;
	}

	public String getInput() {
		return input;
	}
}
