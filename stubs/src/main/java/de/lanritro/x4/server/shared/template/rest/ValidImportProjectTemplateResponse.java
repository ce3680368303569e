// Stand-in for the X4 server's ValidImportProjectTemplateResponse: whether an uploaded project template is valid and already stored.
package de.lanritro.x4.server.shared.template.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.template.model.ProjectTemplateIndex;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidImportProjectTemplateResponse {

	private boolean valid;
	private boolean exists;
	private ProjectTemplateIndex templateIndex;

	public ValidImportProjectTemplateResponse() {
	}

	public ValidImportProjectTemplateResponse(boolean valid, boolean exists, ProjectTemplateIndex templateIndex) {
		this.valid = valid;
		this.exists = exists;
		this.templateIndex = templateIndex;
	}
}
