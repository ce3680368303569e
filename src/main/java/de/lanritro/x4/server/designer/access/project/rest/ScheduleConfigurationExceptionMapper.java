/*
 * Maps every ScheduleConfigurationException thrown by a JAX-RS resource to an empty 500 response,
 * after logging its message and stack trace at error level.
 */
package de.lanritro.x4.server.designer.access.project.rest;

import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.exceptions.ScheduleConfigurationException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@JaxrsPlugin
public class ScheduleConfigurationExceptionMapper implements ExceptionMapper<ScheduleConfigurationException>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleConfigurationExceptionMapper.class);
    
    @Override
    public Response toResponse(ScheduleConfigurationException exception)
    {
        LOGGER.error(exception.getMessage(), exception);
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
    
}
