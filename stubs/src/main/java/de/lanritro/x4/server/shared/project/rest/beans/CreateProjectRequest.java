// Stand-in for the X4 server's CreateProjectRequest: the type or template of a new project.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateProjectRequest {

	private String projectType;
	private String templateId;

	public CreateProjectRequest() {
	}

	public String getProjectType() {
		return projectType;
	}

	public String getTemplateId() {
		return templateId;
	}
}
