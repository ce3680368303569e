// Stand-in for the X4 server's ProjectTemplateResponse: the indexes of the stored project templates.
package de.lanritro.x4.server.shared.template.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.template.model.ProjectTemplateIndex;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectTemplateResponse {

	@XmlElement(name = "template")
	private List<ProjectTemplateIndex> templates = new ArrayList<>();

	public ProjectTemplateResponse() {
	}

	public ProjectTemplateResponse(List<ProjectTemplateIndex> templates) {
		this.templates = new ArrayList<>(templates);
	}
}
