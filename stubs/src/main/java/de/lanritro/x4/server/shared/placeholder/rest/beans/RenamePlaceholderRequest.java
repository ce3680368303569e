// Stand-in for the X4 server's RenamePlaceholderRequest: the new group and key of a placeholder.
package de.lanritro.x4.server.shared.placeholder.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RenamePlaceholderRequest {

	private String group;
	private String key;

	public RenamePlaceholderRequest() {
	}

	public String getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}
}
