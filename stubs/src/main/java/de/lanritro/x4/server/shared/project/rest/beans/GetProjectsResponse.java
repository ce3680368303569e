// Stand-in for the X4 server's GetProjectsResponse: a list of projects.
package de.lanritro.x4.server.shared.project.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.Project;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetProjectsResponse {

	@XmlElement(name = "project")
	private List<Project> projects = new ArrayList<>();

	public GetProjectsResponse() {
	}

	public GetProjectsResponse(List<Project> projects) {
		this.projects = new ArrayList<>(projects);
	}
}
