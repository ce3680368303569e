// Stand-in for the X4 server's StartDebugSessionRequest: the process to debug and its breakpoints.
package de.lanritro.x4.server.shared.debug.rest.beans;

import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StartDebugSessionRequest {

	private RepositoryPath path;
	private List<Breakpoint> breakpoints = new ArrayList<>();

	public StartDebugSessionRequest() {
	}

	public RepositoryPath getPath() {
		return path;
	}

	public List<Breakpoint> getBreakpoints() {
		return breakpoints;
	}
}
