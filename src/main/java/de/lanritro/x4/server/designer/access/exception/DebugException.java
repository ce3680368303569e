package de.lanritro.x4.server.designer.access.exception;

/**
 * Unchecked base of the debug errors, with the no-argument, message, cause and message-with-cause
 * constructors.
 */
public class DebugException extends RuntimeException {

    private static final long serialVersionUID = -4925817380551286317L;

    public DebugException() {}

    public DebugException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebugException(String message) {
        super(message);
    }

    public DebugException(Throwable cause) {
        super(cause);
    }
}
