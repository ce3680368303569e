// Stand-in for the X4 server's AddTemplateRequest: a project file or folder to store as a template.
package de.lanritro.x4.server.shared.template.create;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddTemplateRequest {

	private Template template;
	private String projectName;
	private RepositoryPath file;

	public AddTemplateRequest() {
	}

	public Template getTemplate() {
		return template;
	}

	public String getProjectName() {
		return projectName;
	}

	public RepositoryPath getFile() {
		return file;
	}
}
