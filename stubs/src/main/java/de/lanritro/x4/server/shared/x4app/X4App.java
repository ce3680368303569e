// Stand-in for the X4 server's X4App bean: an app of a repository, a name and version over a list of projects.
package de.lanritro.x4.server.shared.x4app;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class X4App {

	private String name;
	private String version;
	@XmlElement(name = "project")
	private List<String> projects = new ArrayList<>();

	public X4App() {
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	/** The names of the app's projects. */
	public List<String> getProjects() {
		return projects;
	}
}
