// Stand-in for the X4 server's Templates: the list of templates in Templates/Templates.xml.
package de.lanritro.x4.server.shared.template.create;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templates")
@XmlAccessorType(XmlAccessType.FIELD)
public class Templates {

	@XmlElement(name = "template")
	private List<Template> templates = new ArrayList<>();

	public Templates() {
	}

	public List<Template> getTemplates() {
		return templates;
	}
}
