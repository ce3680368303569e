// Stand-in for the X4 server's Template: one file or folder template of Templates/Templates.xml.
package de.lanritro.x4.server.shared.template.create;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Template {

	private String id;
	/** "File", "Folder" or another kind: the folder under Templates that holds the template. */
	private String type;
	private String fileName;
	private String description;
	private String name;

	public Template() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
