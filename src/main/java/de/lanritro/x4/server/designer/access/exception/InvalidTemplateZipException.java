/*
 * Unchecked exception with only the default constructor, carrying no message.
 */
package de.lanritro.x4.server.designer.access.exception;

public class InvalidTemplateZipException extends RuntimeException {

    private static final long serialVersionUID = -4834425810082979348L;

}
