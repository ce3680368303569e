/*
 * Request and response filter for resources marked @WithDesignerContext. On the way in it opens a
 * project context from the "project" path parameter and X-Repository header and stores it as a
 * request property. It also keeps the repository's file watchdog running and binds the request to
 * the thread, which lets getCurrentUserFromRequestContext read X-UserName during that request. On
 * the way out it unbinds the thread and closes the project context, so both filter calls must pair
 * up on the same thread.
 */
package de.lanritro.x4.server.designer.access.auth;

import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.repository.filesystem.WatchdogRegistry;
import de.lanritro.x4.server.project.repository.FileSystemPathImage;
import de.lanritro.x4.server.project.repository.Projects;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
@WithDesignerContext
@JaxrsPlugin
public class DesignerContextFilter implements ContainerRequestFilter, ContainerResponseFilter {

	public static final String REPOSITORY_HEADER = "X-Repository";
	public static final String OS_USERNAME_HEADER = "X-UserName";
	private static final String PROPERTY_PROJECT_CONTEXT = "projectContext";

	private static final ThreadLocal<ContainerRequestContext> requestStore = new ThreadLocal<>();

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		String projectName = requestContext.getUriInfo().getPathParameters().getFirst("project");
		String repository = requestContext.getHeaderString(REPOSITORY_HEADER);
		requestContext.setProperty(PROPERTY_PROJECT_CONTEXT, Projects.create(repository, projectName));

		// On watchdog events the repository's file-system image is rescanned asynchronously; the
		// listener is added again on every request.
		WatchdogRegistry.INSTANCE
				.addListener(e -> FileSystemPathImage.INSTANCE.asyncScanFileSystem(e.getRepository()));
		// Each request pushes the watchdog deadline to 60 minutes after now, so it keeps running
		// while requests for that repository keep coming.
		WatchdogRegistry.INSTANCE.startWatchdog(repository, LocalDateTime.now().plus(60, ChronoUnit.MINUTES));

		requestStore.set(requestContext);
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		// Cleared first so a pooled thread never carries this request into the next one. The null
		// check covers requests where no project context was stored.
		requestStore.remove();
		Projects.ProjectContext projectContext = (Projects.ProjectContext) requestContext
				.getProperty(PROPERTY_PROJECT_CONTEXT);
		if (projectContext != null) {
			projectContext.close();
		}
	}

	/**
	 * Empty when no request is bound to the calling thread or the X-UserName header is absent.
	 */
	public static Optional<String> getCurrentUserFromRequestContext() {
		return Optional.ofNullable(requestStore.get())
				.map(e -> e.getHeaderString(DesignerContextFilter.OS_USERNAME_HEADER));
	}
}
