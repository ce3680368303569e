/*
 * Unchecked exception with only the default constructor, carrying no message.
 */
package de.lanritro.x4.server.designer.access.exception;

public class TemplateAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = -2738249111604820614L;

}
