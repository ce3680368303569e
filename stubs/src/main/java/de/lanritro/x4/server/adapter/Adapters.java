// Stand-in for the X4 server's adapter list: the names of the entries of configuration folder Adapters.
package de.lanritro.x4.server.adapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Adapters {

	@XmlElement(name = "adapter")
	private List<String> names = new ArrayList<>();

	public Adapters() {
	}

	public Adapters(List<String> names) {
		this.names = new ArrayList<>(names);
	}
}
