/*
 * JAXB bean filled by field access. The list starts empty, and getBreakpoints returns the live
 * list, so callers can change it directly.
 */
package de.lanritro.x4.server.designer.access.debug.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of breakpoints, as the client sends it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Breakpoints {

	private List<Breakpoint> breakpoints = new ArrayList<>();

	public List<Breakpoint> getBreakpoints() {
		return breakpoints;
	}
}
