// Stand-in for the X4 server's RepositoriesResponse: the repositories a user may work in, and the server version.
package de.lanritro.x4.server.shared.perm.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RepositoriesResponse {

	@XmlElement(name = "repository")
	private List<String> repositories = new ArrayList<>();
	private String serverVersion;

	public RepositoriesResponse() {
	}

	public RepositoriesResponse(List<String> repositories, String serverVersion) {
		this.repositories = new ArrayList<>(repositories);
		this.serverVersion = serverVersion;
	}
}
