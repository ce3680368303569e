// Stand-in for the X4 server's GetProjectResponse: one project.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.Project;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetProjectResponse {

	private Project project;

	public GetProjectResponse() {
	}

	public GetProjectResponse(Project project) {
		this.project = project;
	}
}
