// Stand-in for the X4 server's DebugExecutionResult: the outcome of one module of a debugged process.
package de.lanritro.x4.server.shared.debug;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DebugExecutionResult {

	/** How a module ended; the engine's results carry it too. */
	public enum Status {
		OK, ERROR
	}

	private RepositoryPath processPath;
	private int actionId;
	private DebugDocumentReference document;
	private String exceptionMessage;
	private Status status;
	private long executionDuration;

	public DebugExecutionResult() {
	}

	public DebugExecutionResult(RepositoryPath processPath, int actionId, DebugDocumentReference document,
			String exceptionMessage, Status status, long executionDuration) {
		this.processPath = processPath;
		this.actionId = actionId;
		this.document = document;
		this.exceptionMessage = exceptionMessage;
		this.status = status;
		this.executionDuration = executionDuration;
	}
}
