// Stand-in for the X4 server's GetX4AppsResponse: the X4 apps of a repository.
package de.lanritro.x4.server.shared.project.rest.beans;

import de.lanritro.x4.server.shared.x4app.X4App;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetX4AppsResponse {

	@XmlElement(name = "x4App")
	private List<X4App> x4Apps = new ArrayList<>();

	public GetX4AppsResponse() {
	}

	public GetX4AppsResponse(List<X4App> x4Apps) {
		this.x4Apps = new ArrayList<>(x4Apps);
	}
}
