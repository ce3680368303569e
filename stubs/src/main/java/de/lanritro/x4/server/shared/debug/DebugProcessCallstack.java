// Stand-in for the X4 server's DebugProcessCallstack: a frame of a debugged process and its parents.
package de.lanritro.x4.server.shared.debug;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DebugProcessCallstack {

	private RepositoryPath processPath;
	private int actionId;
	private DebugDocumentReference document;
	private DebugProcessCallstack parent;

	public DebugProcessCallstack() {
	}

	public DebugProcessCallstack(RepositoryPath processPath, int actionId, DebugDocumentReference document) {
		this(processPath, actionId, document, null);
	}

	public DebugProcessCallstack(RepositoryPath processPath, int actionId, DebugDocumentReference document,
			DebugProcessCallstack parent) {
		this.processPath = processPath;
		this.actionId = actionId;
		this.document = document;
		this.parent = parent;
	}
}
