// Stand-in for the X4 server's CleanProjectRequest: the files of a project to delete.
package de.lanritro.x4.server.shared.project.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CleanProjectRequest {

	private String project;
	@XmlElement(name = "path")
	private List<RepositoryPath> paths = new ArrayList<>();

	public CleanProjectRequest() {
	}

	public String getProject() {
		return project;
	}

	public List<RepositoryPath> getPaths() {
		return paths;
	}
}
