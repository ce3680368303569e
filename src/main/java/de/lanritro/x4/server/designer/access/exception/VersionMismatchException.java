package de.lanritro.x4.server.designer.access.exception;

/**
 * The designer's version differs from the server's; answered with 419 and the message.
 */
public class VersionMismatchException extends AccessException {

    private static final long serialVersionUID = -1508624941250185522L;

    public VersionMismatchException(String message) {
        super(message);
    }
}
