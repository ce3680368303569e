// Stand-in for the X4 server's ProjectDescription: the <project>/<project>.project file.
package de.lanritro.x4.server.shared.project.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectDescription {

	private String name;
	private String version;
	private String type;
	@XmlJavaTypeAdapter(PropertiesAdapter.class)
	private Map<String, String> properties = new LinkedHashMap<>();
	@XmlElement(name = "excluded")
	private List<String> excludedPaths = new ArrayList<>();

	public ProjectDescription() {
	}

	public ProjectDescription(String name, String version, String type) {
		this.name = name;
		this.version = version;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/** Project paths ("a/x.wrf") that the project excludes. */
	public List<String> getExcludedPaths() {
		return excludedPaths;
	}

	/** Writes the properties as JAXB writes a map, yet leaves them optional in a generated schema. */
	public static class PropertiesAdapter extends XmlAdapter<Entries, Map<String, String>> {
		@Override
		public Map<String, String> unmarshal(Entries entries) {
			Map<String, String> map = new LinkedHashMap<>();
			entries.entry.forEach(e -> map.put(e.key, e.value));
			return map;
		}

		@Override
		public Entries marshal(Map<String, String> map) {
			Entries entries = new Entries();
			map.forEach((key, value) -> entries.entry.add(new Entry(key, value)));
			return entries;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Entries {
		private List<Entry> entry = new ArrayList<>();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Entry {
		private String key;
		private String value;

		public Entry() {
		}

		Entry(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
}
