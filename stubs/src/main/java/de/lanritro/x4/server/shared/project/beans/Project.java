// Stand-in for the X4 server's Project bean: a project's description and the paths it holds.
package de.lanritro.x4.server.shared.project.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Project {

	private String repository;
	private String name;
	private String type;
	private String version;
	private Map<String, String> properties = new LinkedHashMap<>();
	@XmlElement(name = "path")
	private List<RepositoryPath> paths = new ArrayList<>();
	@XmlElement(name = "excludedPath")
	private List<RepositoryPath> excludedPaths = new ArrayList<>();

	public Project() {
	}

	public Project(String repository, String name, String type, String version, Map<String, String> properties) {
		this.repository = repository;
		this.name = name;
		this.type = type;
		this.version = version;
		this.properties = new LinkedHashMap<>(properties);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/** The files and folders of the project, excluded ones included. */
	public List<RepositoryPath> getPaths() {
		return paths;
	}

	/** The paths of {@link #getPaths()} that the project's description excludes. */
	public List<RepositoryPath> getExcludedPaths() {
		return excludedPaths;
	}

	public RepositoryPath getProjectRootRepositoryPath() {
		return new RepositoryPath(repository, name, true, new ArrayList<>());
	}

	/** The project's own path with the same repository, project and segments; the directory flag is not compared. */
	public Optional<RepositoryPath> findRepositoryPath(RepositoryPath path) {
		return paths.stream()
				.filter(e -> Objects.equals(e.getRepository(), path.getRepository()) && Objects.equals(e.getProject(), path.getProject())
						&& e.getProjectSegments().equals(path.getProjectSegments()))
				.findFirst();
	}
}
