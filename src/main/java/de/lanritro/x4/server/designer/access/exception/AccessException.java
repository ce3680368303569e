package de.lanritro.x4.server.designer.access.exception;

/**
 * Unchecked; AccessExceptionMapper turns it into the response.
 */
public class AccessException extends RuntimeException {

    private static final long serialVersionUID = 2967313209658862377L;

    public AccessException(String message) {
        super(message);
    }
}
