/*
 * Turns RepositoryException and its subtypes thrown by the REST handlers into HTTP responses. The
 * instanceof checks run in order and the first match wins. Not-found cases give 404, unsupported
 * operations and invalid templates give 400, unsupported versions give 409, and the adapter case
 * gives 460. Anything else is logged as an error and answered with an empty 500.
 */
package de.lanritro.x4.server.designer.access.project.rest;

import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.exceptions.InvalidProjectTemplateException;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.exceptions.RepositoryNotFoundException;
import de.lanritro.x4.server.exceptions.UnsupportedProjectVersionException;
import de.lanritro.x4.server.project.repository.exception.AdapterInModuleAndProjectException;
import de.lanritro.x4.server.project.repository.exception.ProjectNotFoundException;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.exception.UnsupportedProjectOperationException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@JaxrsPlugin
public class RepositoryExceptionMapper implements ExceptionMapper<RepositoryException>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryExceptionMapper.class);
    
    @Override
    public Response toResponse(RepositoryException ex)
    {
        if( ex instanceof ProjectNotFoundException )
        {
            LOGGER.warn(ex.getMessage());
            // Logged at warn without a stack trace; the body holds only the missing project's
            // name.
            return Response.status(Status.NOT_FOUND).entity(((ProjectNotFoundException)ex).getProjectName()).build();
        }
        else if( ex instanceof ProjectPathNotFoundException )
        {
            // Not logged, and no body, so the client gets a bare 404.
            return Response.status(Status.NOT_FOUND).build();
        }
        else if( ex instanceof RepositoryNotFoundException )
        {
            LOGGER.warn(ex.getMessage());
            return Response.status(Status.NOT_FOUND).entity(((RepositoryNotFoundException)ex).getRepository()).build();
        }
        else if( ex instanceof UnsupportedProjectOperationException || 
                 ex instanceof InvalidProjectTemplateException )
        {
            // These cases are logged with a stack trace, and the exception message is sent back as
            // the body.
            LOGGER.warn(ex.getMessage(), ex);
            return Response.status(Status.BAD_REQUEST).entity(ex.getMessage()).build();
        }
        else if( ex instanceof UnsupportedProjectVersionException )
        {
            LOGGER.warn(ex.getMessage());
            // An unsupported project version is reported as 409 Conflict, with the message as the
            // body.
            return Response.status(Status.CONFLICT).entity(ex.getMessage()).build();
        }
        else if( ex instanceof AdapterInModuleAndProjectException )
        {
            LOGGER.warn(ex.getMessage());
            // 460 is not defined in the Status enum, so it is passed as a plain int.
            return Response.status(460).entity(ex.getMessage()).build();
        }
        else
        {
            // For unknown subtypes the stack trace goes only to the error log; the response has no
            // entity, so the message stays on the server.
            LOGGER.error(ex.getMessage(), ex);
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }
}
