package de.lanritro.x4.server.designer.access.debug.rest.beans;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A module of a process: the process's repository path string ("project/segments") and the module's action
 * id. Equal by value.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Breakpoint {

	private String processPath;
	private int actionId;

	public Breakpoint() {
	}

	public Breakpoint(String processPath, int actionId) {
		this.processPath = processPath;
		this.actionId = actionId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Breakpoint)) {
			return false;
		}
		Breakpoint other = (Breakpoint) obj;
		return actionId == other.actionId && Objects.equals(processPath, other.processPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(processPath, actionId);
	}
}
