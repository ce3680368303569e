// Stand-in for the X4 server's ProcessExecutionException: a process that could not be started.
package de.lanritro.x4.server.exception;

public class ProcessExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessExecutionException(String message) {
		super(message);
	}

	public ProcessExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
