/*
 * Turns any AccessException that escapes a JAX-RS resource into an HTTP response. A version
 * mismatch becomes status 419 with the exception message as its body, so the client can show it.
 * Any other access failure is logged with its stack trace and answered with a bare 500.
 */
package de.lanritro.x4.server.designer.access.auth.rest;

import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.exception.AccessException;
import de.lanritro.x4.server.designer.access.exception.VersionMismatchException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@JaxrsPlugin
public class AccessExceptionMapper implements ExceptionMapper<AccessException> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccessExceptionMapper.class);

    @Override
    public Response toResponse(AccessException ex) {
        if (ex instanceof VersionMismatchException) {
            return Response.status(419).entity(ex.getMessage()).build();
        } else {
            LOGGER.error(ex.getMessage(), ex);
            return Response.serverError().build();
        }
    }
}
