// Stand-in for the X4 server's FindReferencesRequest: a path whose used or unused references to find.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FindReferencesRequest {

	public enum ReferenceType {
		USED, UNUSED
	}

	private ReferenceType type;
	private RepositoryPath path;

	public FindReferencesRequest() {
	}

	public ReferenceType getType() {
		return type;
	}

	public RepositoryPath getPath() {
		return path;
	}
}
