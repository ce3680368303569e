// Stand-in for the X4 server's StartProcessRequest: the process to start.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StartProcessRequest {

	private RepositoryPath path;

	public StartProcessRequest() {
	}

	public RepositoryPath getPath() {
		return path;
	}
}
