/*
 * Subtype of DebugException with the usual four constructors; DebugService throws it when a
 * quick-watch variable lookup comes back empty.
 */
package de.lanritro.x4.server.designer.access.exception;

public class DebugSessionNotFoundException extends DebugException {

    private static final long serialVersionUID = 143452464642635686L;

    public DebugSessionNotFoundException() {}

    public DebugSessionNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebugSessionNotFoundException(String message) {
        super(message);
    }

    public DebugSessionNotFoundException(Throwable cause) {
        super(cause);
    }
}
