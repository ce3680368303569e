/*
 * Subtype of DebugException whose four constructors only pass a message, a cause or both to the
 * parent, so callers can catch this case on its own.
 */
package de.lanritro.x4.server.designer.access.exception;

public class DebugDocumentNotFoundException extends DebugException {

    private static final long serialVersionUID = 6160704900058279706L;

    public DebugDocumentNotFoundException() {}

    public DebugDocumentNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebugDocumentNotFoundException(String message) {
        super(message);
    }

    public DebugDocumentNotFoundException(Throwable cause) {
        super(cause);
    }
}
