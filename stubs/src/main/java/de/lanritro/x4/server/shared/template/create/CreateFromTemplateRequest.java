// Stand-in for the X4 server's CreateFromTemplateRequest: where in a project to create a template's content.
package de.lanritro.x4.server.shared.template.create;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateFromTemplateRequest {

	private String projectName;
	private RepositoryPath path;

	public CreateFromTemplateRequest() {
	}

	public String getProjectName() {
		return projectName;
	}

	public RepositoryPath getPath() {
		return path;
	}
}
