// Stand-in for the X4 server's ProjectTemplateIndex: the index.xml of a project template archive.
package de.lanritro.x4.server.shared.template.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "index")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectTemplateIndex {

	private String id;
	private String name;
	private String description;

	public ProjectTemplateIndex() {
	}

	public String getId() {
		return id;
	}
}
