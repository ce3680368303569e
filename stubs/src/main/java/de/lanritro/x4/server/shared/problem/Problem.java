// Stand-in for the X4 server's Problem bean: a file of a repository and what is wrong with it.
package de.lanritro.x4.server.shared.problem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Problem {

	/** The file's repository path, project first ("P/a/x.wrf"). */
	private String path;
	private String message;

	public Problem() {
	}

	public Problem(String path, String message) {
		this.path = path;
		this.message = message;
	}
}
