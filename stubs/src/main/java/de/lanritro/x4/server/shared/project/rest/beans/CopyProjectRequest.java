// Stand-in for the X4 server's CopyProjectRequest: the name of a project's copy.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CopyProjectRequest {

	private String project;

	public CopyProjectRequest() {
	}

	public String getProject() {
		return project;
	}
}
