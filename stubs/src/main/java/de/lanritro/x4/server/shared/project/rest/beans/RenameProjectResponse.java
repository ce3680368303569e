// Stand-in for the X4 server's RenameProjectResponse: a project under its new name.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.Project;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RenameProjectResponse {

	private Project project;

	public RenameProjectResponse() {
	}

	public RenameProjectResponse(Project project) {
		this.project = project;
	}
}
