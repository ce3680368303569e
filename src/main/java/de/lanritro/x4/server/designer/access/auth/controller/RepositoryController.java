/*
 * Answers a designer client's request for the repository names it may open, after checking that
 * its version matches the server's. checkVersion throws on a mismatch and returns the same
 * controller, so a caller can chain calculateAvailableRepositories onto it. The list comes from
 * the roles of the currently authenticated user: a wildcard role grants every editable repository,
 * and each role with the access prefix grants the repository it names, provided the registry knows
 * that name.
 */
package de.lanritro.x4.server.designer.access.auth.controller;

import de.lanritro.x4.auth.api.AuthenticatedUser;
import de.lanritro.x4.auth.api.AuthenticatedUserLookup;
import de.lanritro.x4.server.designer.access.exception.VersionMismatchException;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.perm.rest.RepositoriesResponse;
import de.lanritro.x4.server.shared.project.beans.Version;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class RepositoryController {

    private final Version version = Version.getCurrentVersion();
    private final AuthenticatedUserLookup authenticatedUserLookup = new AuthenticatedUserLookup();

    /**
     * Builds a Version from the designer's string and compares it with Version.equals, so the
     * check is only as strict as that equality.
     */
    public RepositoryController checkVersion(String designerVersion) {
        if (!version.equals(new Version(designerVersion))) {
            throw new VersionMismatchException("There is a mismatch between the X4 Server version (" + version.toVersionString() + ") and the X4 Designer version (" + designerVersion + ")");
        }
        return this;
    }

    /**
     * The request parameter is not read; the user comes from the lookup, and the absence of a user
     * gives 401 with no body.
     */
    public Response calculateAvailableRepositories(HttpServletRequest context) {
        Optional<AuthenticatedUser> authenticatedUser = authenticatedUserLookup.getAutheticatedUser();
        if (authenticatedUser.isPresent()) {
            return Response.ok(new RepositoriesResponse(calculateAvailableRepositories(authenticatedUser.get()), Version.getCurrentVersion().toVersionString())).build();
        }
        return Response.status(Status.UNAUTHORIZED).build();
    }

    private List<String> calculateAvailableRepositories(AuthenticatedUser user) {
        List<String> assignedPrivileges = user.getAssociatedRoles();
        // A set, so a repository granted by both the wildcard and its own role is listed once; the
        // returned list follows HashSet order, not any sort.
        Set<String> availableWorkspaces = new HashSet<>();
        // The wildcard role also reaches the stream below, where its suffix "*" is kept only if
        // the registry holds a repository of that name.
        if (assignedPrivileges.contains("x4_dev_access_*")) {
            availableWorkspaces.addAll(RepositoryRegistry.getInstance().getEditableRepositories());
        }

        Set<String> repositoryNames = RepositoryRegistry.getInstance().getRepositoryNames();
        // Example: role "x4_dev_access_sales" yields "sales", which is added only if
        // getRepositoryNames contains "sales"; roles without the prefix are ignored.
        assignedPrivileges.stream()
                .filter(e -> e.startsWith("x4_dev_access_"))
                .map(e -> e.substring("x4_dev_access_".length()))
                .filter(repositoryNames::contains)
                .forEach(availableWorkspaces::add);
        return new ArrayList<>(availableWorkspaces);
    }

}
