// Stand-in for the X4 server's RenamePlaceholderGroupRequest: the new name of a placeholder group.
package de.lanritro.x4.server.shared.placeholder.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RenamePlaceholderGroupRequest {

	private String group;

	public RenamePlaceholderGroupRequest() {
	}

	public String getGroup() {
		return group;
	}
}
