// Stand-in for the X4 server's MoveProjectFileRequest: the target path of a file move.
package de.lanritro.x4.server.shared.project.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MoveProjectFileRequest {

	private RepositoryPath path;
	private boolean updateReferences;

	public MoveProjectFileRequest() {
	}

	public RepositoryPath getPath() {
		return path;
	}

	public boolean isUpdateReferences() {
		return updateReferences;
	}
}
