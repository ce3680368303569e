// Stand-in for the X4 server's CopyProjectPathRequest: the target project and path of a file copy.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CopyProjectPathRequest {

	private String project;
	private RepositoryPath path;

	public CopyProjectPathRequest() {
	}

	public String getProject() {
		return project;
	}

	public RepositoryPath getPath() {
		return path;
	}
}
