/*
 * Subtype of DebugException with only a no-argument constructor and a message constructor.
 */
package de.lanritro.x4.server.designer.access.exception;

public class DebugSessionCannotStartException extends DebugException {

    private static final long serialVersionUID = 143452464642635686L;

    public DebugSessionCannotStartException() {}

    public DebugSessionCannotStartException(String message) {
        super(message);
    }
}
