/*
 * Subtype of DebugException that adds no state beyond the message and cause passed through its
 * four constructors, so callers can catch it separately.
 */
package de.lanritro.x4.server.designer.access.exception;

public class DebugAttachmentException extends DebugException {

    private static final long serialVersionUID = 6504907307670365812L;

    public DebugAttachmentException() {}

    public DebugAttachmentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebugAttachmentException(String message) {
        super(message);
    }

    public DebugAttachmentException(Throwable cause) {
        super(cause);
    }
}
