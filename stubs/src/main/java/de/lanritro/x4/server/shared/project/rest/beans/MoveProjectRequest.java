// Stand-in for the X4 server's MoveProjectRequest: the new name of a renamed project.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MoveProjectRequest {

	private String project;
	private boolean updateReferences;

	public MoveProjectRequest() {
	}

	public String getProject() {
		return project;
	}

	public boolean isUpdateReferences() {
		return updateReferences;
	}
}
