/*
 * Exposes a designer REST API over the projects of the repository bound to each request: listing
 * and reference lookup, project create, copy, rename and delete, per-file read, write, move and
 * copy, import and export, include and exclude, search, migration, and file hash and size. Each
 * handler gets a Repository through getRepositoryController or a ProjectExplorer through
 * getProjectExplorer, both inherited from RepositoryRestService and resolved from the servlet
 * request. Most mutating handlers first call isLibrary and answer 400 when it is true. After a
 * change they usually reload the Project and return it, so the client sees the new state without a
 * second call.
 */
package de.lanritro.x4.server.designer.access.project.rest;

import com.google.common.io.ByteStreams;

import de.lanritro.x4.auth.api.AuthenticationRequired;
import de.lanritro.x4.auth.api.AuthorizationRequired;
import de.lanritro.x4.server.designer.access.DesignerWorkspaceAuthorization;
import de.lanritro.x4.server.designer.access.FileStreamingOutput;
import de.lanritro.x4.server.designer.access.RepositoryRestService;
import de.lanritro.x4.server.designer.access.auth.WithDesignerContext;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.FileHashes;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.project.rest.beans.CleanProjectRequest;
import de.lanritro.x4.server.shared.project.rest.beans.CopyProjectPathRequest;
import de.lanritro.x4.server.shared.project.rest.beans.CopyProjectRequest;
import de.lanritro.x4.server.shared.project.rest.beans.CreateProjectRequest;
import de.lanritro.x4.server.shared.project.rest.beans.DeleteProjectRequest;
import de.lanritro.x4.server.shared.project.rest.beans.FileContentHashResponse;
import de.lanritro.x4.server.shared.project.rest.beans.FileSizeResponse;
import de.lanritro.x4.server.shared.project.rest.beans.FindReferencesRequest;
import de.lanritro.x4.server.shared.project.rest.beans.FindReferencesRequest.ReferenceType;
import de.lanritro.x4.server.shared.project.rest.beans.GetProjectResponse;
import de.lanritro.x4.server.shared.project.rest.beans.GetProjectsResponse;
import de.lanritro.x4.server.shared.project.rest.beans.MoveProjectFileRequest;
import de.lanritro.x4.server.shared.project.rest.beans.MoveProjectRequest;
import de.lanritro.x4.server.shared.project.rest.beans.ProjectPropertiesRequest;
import de.lanritro.x4.server.shared.project.rest.beans.RenameProjectResponse;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

/**
 * Produces and Consumes declared here apply to every handler below that does not declare its own,
 * so the bodies of most POST handlers are read as XML or JSON.
 */
@Hidden
@Path("/designer/project")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
@WithDesignerContext
@AuthenticationRequired
@AuthorizationRequired(contextResolver = DesignerWorkspaceAuthorization.class)
public class ProjectService extends RepositoryRestService
{   
    @GET
    @Path("/")
    public GetProjectsResponse getProjects(@Context HttpServletRequest context)
    {
        // The Repository is resolved from the request, so each call works on the repository tied
        // to that request.
        Repository controller = getRepositoryController(context);
        List<Project> projects = controller.getProjects();
        // Outdated projects are appended to the same list, so the response lists current projects
        // first and outdated ones after them.
        projects.addAll(controller.getOutdatedProjects());
        
        return new GetProjectsResponse(projects);
    }

    @POST
    @Path("/")
    public GetProjectsResponse findReferences(FindReferencesRequest request,
        @Context HttpServletRequest context)
    {
        List<Project> projects;
        // USED returns every project that references the path. Any other type asks for unused
        // references, which come back as a single Project. That Project is wrapped in a
        // one-element list so both branches fill the same response type.
        if( request.getType() == ReferenceType.USED )
            projects = getRepositoryController(context).findReferences(request.getPath());
        else
            projects = Collections.singletonList(getRepositoryController(context).findUnusedProjectReferences(request.getPath()));
        return new GetProjectsResponse(projects);
    }

    @GET
    @Path("{project}")
    public GetProjectResponse getProject(@PathParam("project") String project, 
        @Context HttpServletRequest context)
    {
        return new GetProjectResponse(getRepositoryController(context).getProject(project));
    }
    
    @POST
    @Path("{project}")
    public GetProjectResponse createProject(@PathParam("project") String project, 
        @Context HttpServletRequest context, CreateProjectRequest request)
    {
        // The project type comes from the request body, and the created Project is returned
        // directly.
        return new GetProjectResponse(getRepositoryController(context).createProject(project, request.getProjectType()));
    }

    @POST
    @Path("copy/{project}")
    public Response copyProject(@PathParam("project") String project,
        @Context HttpServletRequest context, CopyProjectRequest request)
    {
        // A library project cannot be used as a copy source; the client gets a 400 with no body.
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        
        // After copying, the new project is looked up under the target name from the request, so
        // the response describes the copy, not the source.
        getRepositoryController(context).copyProject(project, request.getProject());
        return Response.ok(new GetProjectResponse(getRepositoryController(context).getProject(request.getProject()))).build();
    }

    @POST
    @Path("move/{project}")
    public Response renameProject(@PathParam("project") String project,
        @Context HttpServletRequest context, MoveProjectRequest request)
    {
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        
        // The rename optionally updates references. The project is then read back under the new
        // name from the request, and that Project is what the response carries.
        getRepositoryController(context).renameProject(project, request.getProject(), request.isUpdateReferences());
        Project renamedProject = getRepositoryController(context).getProject(request.getProject());
        return Response.ok(new RenameProjectResponse(renamedProject)).build();
    }

    @DELETE
    @Path("{project}")
    public Response deleteProject(@PathParam("project") String project,
        @Context HttpServletRequest context)
    {
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        
        getRepositoryController(context).deleteProject(project);
        return Response.ok().build();
    }
    
    
    @POST
    @Path("delete/{project}")
    public Response deleteProjectWithWebService(@PathParam("project") String project,
        @Context HttpServletRequest context, DeleteProjectRequest request)
    {
        // Same library guard as the other delete, but this variant also takes the request's flag
        // for removing web service references.
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        
        getRepositoryController(context).deleteProjectWithWebService(project, request.getDeleteWebServiceReferences());
        return Response.ok().build();
    }
    // The path template ".*" captures the rest of the URL, slashes included. For example,
    // read/demo/a/b.xml gives project "demo" and path "a/b.xml".
    @GET
    @Path("read/{project}/{path:.*}")
    public Response getProjectFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context UriInfo uriInfo,
        @Context HttpServletRequest context)
    {
        ProjectExplorer projectExplorer = getProjectExplorer(context, project);
        // ProjectPath(false, ...) marks a file path, while true marks a directory, as in
        // createProjectDirectory. The file's bytes are streamed back as octet-stream.
        return Response
            .ok(new FileStreamingOutput(projectExplorer.read(new ProjectPath(false, path))),
                MediaType.APPLICATION_OCTET_STREAM).build();
    }

    @DELETE
    @Path("{project}/{path:.*}")
    public Response deleteProjectFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context)
    {
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        ProjectExplorer projectExplorer = getProjectExplorer(context, project);
        // The path is first probed as a directory. If it exists as one it is deleted as a
        // directory; otherwise it is deleted as a file.
        boolean isDirectory = projectExplorer.exists(new ProjectPath(true, path));
        getProjectExplorer(context, project).delete(new ProjectPath(isDirectory, path));
        return Response
            .ok(new GetProjectResponse(getRepositoryController(context).getProject(project))).build();
    }

    // This handler shares its method and template with createProjectDirectory. JAX-RS picks this
    // one when the body's Content-Type is application/octet-stream, and the other one for XML or
    // JSON.
    @POST
    @Path("{project}/{path:.*}")
    @Consumes("application/octet-stream")
    public Response createProjectFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context, @Context UriInfo uriInfo,
        InputStream inputStream)
    {
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        getProjectExplorer(context, project).write(new ProjectPath(false, path), inputStream);
        return Response
            .ok(new GetProjectResponse(getRepositoryController(context).getProject(project))).build();
    }

    @POST
    @Path("move/{project}/{path:.*}")
    public Response moveProjectFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context, MoveProjectFileRequest request)
    {
        Repository repositoryController = getRepositoryController(context);
        if( repositoryController.isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        // The URL path is split into segments and wrapped as a file RepositoryPath.
        // findRepositoryPath resolves it against the project and returns empty when nothing
        // matches.
        Optional<RepositoryPath> sourcePath = repositoryController.getProject(project).findRepositoryPath(new RepositoryPath(getRepository(context),
            project, false, PathSegments.toPathSegments(path)));
        if( sourcePath.isPresent() )
        {
            // The target path and the reference-update flag both come from the request body.
            repositoryController.move(sourcePath.get(), request.getPath(),
                request.isUpdateReferences());
            return Response.ok(new GetProjectResponse(repositoryController.getProject(project)))
                .build();
        }
        else
        {
            // This exception is mapped to a 404 with no body by RepositoryExceptionMapper.
            throw new ProjectPathNotFoundException("project path not found: " + path + " in project " + project);
        }
    }
    
    @POST
    @Path("copy/{project}/{path:.*}")
    public Response copyProjectFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context, CopyProjectPathRequest request)
    {
        Repository repositoryController = getRepositoryController(context);
        // Here the library check is on the destination project named in the request body, while
        // move checks the source project from the URL.
        if( repositoryController.isLibrary(request.getProject()) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        Optional<RepositoryPath> sourcePath = repositoryController.getProject(project).findRepositoryPath(new RepositoryPath(getRepository(context),
            project, false, PathSegments.toPathSegments(path)));
        if( sourcePath.isPresent() )
        {
            repositoryController.copy(sourcePath.get(), request.getPath());
            // The response carries the destination project, because that is where the copy landed.
            return Response.ok(new GetProjectResponse(repositoryController.getProject(request.getProject())))
                .build();
        }
        else
        {
            throw new ProjectPathNotFoundException("project path not found: " + path + " in project " + project);
        }
    }

    // Chosen for XML or JSON requests on this template, so a POST without an octet-stream body
    // creates a directory, as the true flag requests.
    @POST
    @Path("{project}/{path:.*}")
    public Response createProjectDirectory(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context)
    {
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        getProjectExplorer(context, project).create(new ProjectPath(true, path));
        return Response
            .ok(new GetProjectResponse(getRepositoryController(context).getProject(project))).build();
    }

    // Uses the same write as createProjectFile, but answers 204 with no project in the body.
    @PUT
    @Path("{project}/{path:.*}")
    @Consumes("application/octet-stream")
    public Response updateProjectFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context, @Context UriInfo uriInfo,
        InputStream inputStream)
    {
        if( getRepositoryController(context).isLibrary(project) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        getProjectExplorer(context, project).write(new ProjectPath(false, path), inputStream);
        return Response.noContent().build();
    }

    @POST
    @Path("properties/{project}")
    public Response updateProjectProperties(@PathParam("project") String project,
        @Context HttpServletRequest context, ProjectPropertiesRequest request)
    {
        Project updated = getRepositoryController(context).updateProjectProperties(project,
            request.getKey(), request.getValue());
        // A null result from updateProjectProperties becomes an empty 500 response.
        if( updated != null )
        {
            return Response.ok(new GetProjectResponse(updated)).build();
        }
        else
        {
            return Response.serverError().build();
        }
    }

    @GET
    @Path("unused/{project}")
    public Response getUnusedFiles(@PathParam("project") String project, @Context UriInfo uriInfo,
        @Context HttpServletRequest context)
    {
        // The search starts at the project root, so unused references are looked up across the
        // whole project.
        RepositoryPath root = getRepositoryController(context).getProject(project).getProjectRootRepositoryPath();
        Project unused = getRepositoryController(context).findUnusedProjectReferences(root);
        return Response.ok(new GetProjectResponse(unused)).build();
        
    }

    @POST
    @Path("clean")
    public Response cleanProject(@Context HttpServletRequest context, CleanProjectRequest request)
    {
        Repository repository = getRepositoryController(context);
        // The null check runs first, so a missing body gives 400 instead of a NullPointerException
        // in isLibrary.
        if( request == null || repository.isLibrary(request.getProject()) )
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
        // The paths in the request are deleted as given. The project field only takes part in the
        // library check.
        repository.delete(request.getPaths());
        return Response.ok().build();
    }
    
    @GET
    @Path("export/{project}")
    public Response exportProject(@PathParam("project") String project,
        @Context HttpServletRequest context)
    {
        // Whatever exportProject returns is streamed as raw bytes without being buffered here.
        return Response.ok(new FileStreamingOutput(getRepositoryController(context).exportProject(project)),
            MediaType.APPLICATION_OCTET_STREAM).build();
    }

    @GET
    @Path("export/private/{project}/{path:.*}")
    public Response exportPrivateFiles(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context)
    {
        // Unlike move and copy, this builds the RepositoryPath through getRepositoryPath, which
        // splits the path on "/" with StringTokenizer.
        return Response
            .ok(new FileStreamingOutput(
                getRepositoryController(context)
                    .exportPrivateFiles(getRepositoryPath(context, project, path))),
                MediaType.APPLICATION_OCTET_STREAM)
            .build();
    }

    @POST
    @Path("import/{project}")
    @Consumes("application/octet-stream")
    public Response importProject(@PathParam("project") String project,
        @Context HttpServletRequest context, InputStream inputStream)
    {
        return Response
            .ok(new GetProjectResponse(getRepositoryController(context).importProject(project, inputStream)))
            .build();
    }

    @POST
    @Path("import/file/{project}/{path:.*}")
    @Consumes("application/octet-stream")
    public Response importFileWithPrivateFiles(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context, InputStream inputStream)
    {
        // The raw path string and the request's repository are passed on; the Repository builds
        // the imported project from the stream.
        return Response.ok(new GetProjectResponse(
            getRepositoryController(context).importFileWithPrivateFiles(getRepository(context), 
                project, path, inputStream))).build();
    }
    
    @GET
    @Path("reload")
    public Response reloadProjects(@Context HttpServletRequest context)
    {
        // Reloads all projects of the repository and answers 200 with no body.
        getRepositoryController(context).reloadProjects();
        return Response.ok().build();
    }
    
    @GET
    @Path("reload/{project}")
    public Response reloadProject(@Context HttpServletRequest context, @PathParam("project") String project)
    {
        return Response
            .ok(new GetProjectResponse(getRepositoryController(context).reloadProject(project)))
            .build();
    }

    @GET
    @Path("include/{project}/{path:.*}")
    public Response includeRepositoryFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context,
        @Context UriInfo uriInfo, @QueryParam("isDirectory") boolean isDirectory)
    {
        // When the isDirectory query parameter is absent, JAX-RS supplies false for the primitive
        // boolean, so the path is treated as a file.
        getProjectExplorer(context, project).include(new ProjectPath(isDirectory, path));
        return Response.ok(new GetProjectResponse(getRepositoryController(context).getProject(project))).build();
    }

    @GET
    @Path("exclude/{project}/{path:.*}")
    public Response excludeRepositoryFile(@PathParam("project") String project,
        @PathParam("path") String path, @Context HttpServletRequest context,
        @Context UriInfo uriInfo, @QueryParam("isDirectory") boolean isDirectory)
    {
        getProjectExplorer(context, project).exclude(new ProjectPath(isDirectory, path));
        return Response.ok(new GetProjectResponse(getRepositoryController(context).getProject(project))).build();
    }

    @POST
    @Path("findInFiles")
    public Response findInRepositoryFiles(SearchOptions searchOptions, @Context HttpServletRequest context)
    {
        // The SearchOptions body is passed through unchanged; matches come back as a list of
        // projects.
        return Response
            .ok(new GetProjectsResponse(getRepositoryController(context).search(searchOptions)))
            .build();
    }

    @GET
    @Path("migrate/{project}")
    public Response migrateProject(@Context HttpServletRequest context, @PathParam("project") String project)
    {
        return Response.ok(new GetProjectResponse(getRepositoryController(context).migrateProject(project))).build();
    }

    @GET
    @Path("hash/{project}/{path:.*}")
    public Response getFileHash(@PathParam("project") final String project, @PathParam("path") final String path, @Context HttpServletRequest context)
    {
        try
        {
            byte[] content;
            // try-with-resources closes the stream before hashing. The whole file is held in
            // memory as one byte array.
            try(InputStream is = getProjectExplorer(context, project).read(new ProjectPath(false, path)))
            {
                content = ByteStreams.toByteArray(is);
            }
            
            // The hash object from FileHashes is returned in its toString form.
            return Response.ok(new FileContentHashResponse(new FileHashes().generateHash(content).toString())).build();
        }
        catch(IOException e)
        {
            // IOException is checked, so it is wrapped in the unchecked ProjectException to leave
            // the method.
            throw new ProjectException(e);
        }
    }
    
    @GET
    @Path("size/{project}/{path:.*}")
    public Response getFileSize(@PathParam("project") final String project, @PathParam("path") final String path, @Context HttpServletRequest context)
    {
        try
        {
            try(InputStream is = ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("restconfig.xml"));)
            {
                try(InputStream isProjectPath = getProjectExplorer(context, project).read(new ProjectPath(false, path));)
                {
                    // The size is the length of the fully read byte array; a 3-byte file gives 3.
                    return Response.ok(new FileSizeResponse(ByteStreams.toByteArray(isProjectPath).length)).build();
                }
            }
        }
        catch(IOException e)
        {
            throw new ProjectException(e);
        }
    }
    
    // Always builds a file path (false), with segments from getTokenList.
    private RepositoryPath getRepositoryPath(HttpServletRequest context, String project, String file)
    {
        return new RepositoryPath(getRepository(context), project, false, getTokenList(file));
    }

    private List<String> getTokenList(String file)
    {
        // StringTokenizer drops empty tokens, so "/a//b/" gives ["a", "b"] and an empty string
        // gives an empty list. The cast is needed because Collections.list yields a List<Object>.
        return Collections.list(new StringTokenizer(file, "/")).stream()
            .map(String.class::cast)
            .collect(Collectors.toList());
    }
}
