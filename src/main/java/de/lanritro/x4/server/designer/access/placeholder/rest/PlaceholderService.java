/*
 * Renames placeholder variables, either a whole group or a single key, by plain text
 * search-and-replace over every repository that RepositoryRegistry lists. Both endpoints build the
 * old and new variable names the same way and pass them to replaceInAllRepositories. That method
 * restricts the replace to six file types and skips repositories that reject the operation.
 */
package de.lanritro.x4.server.designer.access.placeholder.rest;

import com.google.common.collect.Sets;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.project.repository.exception.UnsupportedProjectOperationException;
import de.lanritro.x4.server.shared.placeholder.rest.beans.RenamePlaceholderGroupRequest;
import de.lanritro.x4.server.shared.placeholder.rest.beans.RenamePlaceholderRequest;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Hidden
@Path("/designer/placeholder")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
@JaxrsPlugin
public class PlaceholderService {
	@POST
	@Path("rename/{group}")
	public Response renamePlaceholderGroup(@PathParam("group") String group, RenamePlaceholderGroupRequest request) {
		// The old group comes from the path and the new one from the request body. With an empty
		// key the text is a prefix, so renaming group A to B turns PARAM_A_x and PARAM_A_y into
		// PARAM_B_x and PARAM_B_y.
		String oldText = buildPlaceholderVariable(group);
		String newText = buildPlaceholderVariable(request.getGroup());
		replaceInAllRepositories(oldText, newText);

		return Response.ok().build();
	}

	@POST
	@Path("rename/{group}/{key}")
	public Response renamePlaceholder(@PathParam("group") String group, @PathParam("key") String key, RenamePlaceholderRequest request) {
		String oldText = buildPlaceholderVariable(group, key);
		String newText = buildPlaceholderVariable(request.getGroup(), request.getKey());
		replaceInAllRepositories(oldText, newText);

		return Response.ok().build();
	}

	private String buildPlaceholderVariable(String group) {
		return buildPlaceholderVariable(group, "");
	}

	// Variables have the form PARAM_<group>_<key>; for example, group mail with key host gives
	// PARAM_mail_host.
	private String buildPlaceholderVariable(String group, String key) {
		return "PARAM_" + group + "_" + key;
	}

	private void replaceInAllRepositories(String oldText, String newText) {
		// Each name is looked up again through the registry, and the repositories are processed
		// one after another.
		RepositoryRegistry.getInstance().getRepositoryNames().stream().map(RepositoryRegistry.getInstance()::getRepository).forEach(repository -> {
			try {
				// The file-type set and search options are rebuilt for each repository, and only
				// these six types are searched.
				Set<FileType> replaceableFileTypes = Sets.newHashSet(FileType.bpm, FileType.wrf, FileType.tra, FileType.fa, FileType.xsl, FileType.rep);
				SearchOptions searchOptions = new SearchOptions(oldText, true, false, false, replaceableFileTypes);
				repository.replace(searchOptions, newText);
			} catch (UnsupportedProjectOperationException e) {
				// repositories that do not support replacing are skipped
			}
		});
	}
}
