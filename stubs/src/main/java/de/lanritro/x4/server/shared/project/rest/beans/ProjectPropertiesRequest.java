// Stand-in for the X4 server's ProjectPropertiesRequest: one project property to set.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectPropertiesRequest {

	private String key;
	private String value;

	public ProjectPropertiesRequest() {
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
