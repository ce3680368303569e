// Stand-in for the X4 server's DeleteProjectRequest: whether to delete a project's web services too.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteProjectRequest {

	private boolean deleteWebServiceReferences;

	public DeleteProjectRequest() {
	}

	public boolean getDeleteWebServiceReferences() {
		return deleteWebServiceReferences;
	}
}
