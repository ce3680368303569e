/*
 * JAX-RS filter pair that guards each resource carrying the DesignerAuthorizationRequired binding.
 * On the way in, it accepts a signed token from the Authorization header; if there is none, it
 * checks a login name and password against the access table. Success leaves a
 * DesignerAuthentication in the request property "jwt", and failure aborts with 401. It then opens
 * a project context for the path's project parameter, starts the repository watchdog and stores
 * the request in a thread-local. On the way out, it clears the thread-local, closes the project
 * context and, for a 200 response, may attach a renewed token.
 */
package de.lanritro.x4.server.designer.access.auth;

import com.google.common.base.Strings;

import de.lanritro.jaas_support.HttpRequestCallbackBuilder;
import de.lanritro.jaas_support.HttpRequestCallbackHandler;
import de.lanritro.jaas_support.X4TokenCallback;
import de.lanritro.x4.server.designer.access.repository.filesystem.WatchdogRegistry;
import de.lanritro.x4.server.project.repository.FileSystemPathImage;
import de.lanritro.x4.server.project.repository.Projects;
import de.lanritro.x4.server.repository.filesystem.FileSystemChangeEvent;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.ws.rs.NameBinding;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@Provider
@DesignerAuthorizationFilter.DesignerAuthorizationRequired
public class DesignerAuthorizationFilter implements ContainerRequestFilter, ContainerResponseFilter
{
    private static final Logger           LOG                   = LoggerFactory.getLogger(DesignerAuthorizationRequired.class);
    public static final  String           ATTRIBUTE_LOGIN_NAME  = "loginName";
    public static final  String           ATTRIBUTE_FOLDER      = "loginFolder";
    public static final  String           ATTRIBUTE_DESIGNER_AUTH      = "jwt";
    /**
     * Holds the current request between the request filter and the response filter on the same
     * thread; read through getContext.
     */
    private final static ThreadLocal<ContainerRequestContext> requestStore = new ThreadLocal<>();
    private static final String AUTH_HEADER_TOKEN = "token ";
    private static final String PROPERTY_PROJECT_CONTEXT = "projectContext";

    /**
     * Used by both authentication paths and by the token renewal.
     */
    private DesignerJWT designerJWT = new DesignerJWT();

    // ~ Public-Methoden ******************************************************************************************************************

    @Override
    public void filter(ContainerRequestContext context) throws IOException
    {
        // An empty result means authentication succeeded and the "jwt" property is set; otherwise
        // it holds the 401 response.
        Optional<Response> response = checkAuthentication(context);
        if (response.isPresent())
        {
            context.abortWith(response.get());
        } else {
            // The project name comes from the {project} path parameter; getFirst gives null on
            // resources whose path has none.
            String projectName = context.getUriInfo().getPathParameters().getFirst("project");
            DesignerAuthentication designerAuthentication = (DesignerAuthentication) context.getProperty(ATTRIBUTE_DESIGNER_AUTH);
            // The repository is the token's folder claim, so each request works in the repository
            // its token names.
            String repository = designerAuthentication.getRepository();
            context.setProperty(PROPERTY_PROJECT_CONTEXT, Projects.create(repository, projectName));
            // Registers a listener that rescans the repository named in each file-system change
            // event, then starts the watchdog for this repository, passing it the token expiry.
            WatchdogRegistry.INSTANCE.addListener( (FileSystemChangeEvent e) -> FileSystemPathImage.INSTANCE.asyncScanFileSystem( e.getRepository() ) );
            WatchdogRegistry.INSTANCE.startWatchdog(repository, designerAuthentication.getExpires());
            // Set last, and only after authentication passed, so getContext stays empty for
            // aborted requests.
            requestStore.set(context);
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException
    {
        // Cleared first so a pooled thread does not hand this request to the next one it serves.
        requestStore.remove();
        Projects.ProjectContext projectContext = (Projects.ProjectContext) requestContext.getProperty(PROPERTY_PROJECT_CONTEXT);
        // Null when the request filter aborted before the project context was stored.
        if (projectContext != null)
        {
            projectContext.close();
        }

        if (responseContext.getStatus() == 200) // request successfull?
        {
            // Only successful responses renew the token; error responses leave the client with the
            // token it sent.
            refreshJWT(requestContext, responseContext);
        }
    }

    /**
     * Returns the request context stored for the current thread.
     * <ul>
     * <li>For every request the request object is stored and can be retrieved via this static access.</li>
     * <li>When the request is finished, it is removed from the store.</li>
     * </ul>
     * return optional request context
     */
    public static Optional<ContainerRequestContext> getContext()
    {
        // Empty on threads that are not inside a filtered request.
        return Optional.ofNullable(requestStore.get());
    }

    // ~ private methods *****************************************************************************************************************************************************************************

    private Optional<Response> checkAuthentication(ContainerRequestContext context)
    {
        // Null when the header is missing or uses another scheme, which sends the request to the
        // password check.
        final String token = getJWTToken(context);

        if (!Strings.isNullOrEmpty(token))
        {
            Optional<DesignerAuthentication> authentication = designerJWT.verifyJWT(token);
            if (authentication.isPresent())
            {
                context.setProperty(ATTRIBUTE_DESIGNER_AUTH, authentication.get());
                return Optional.empty();
            }
            else
            {
                // A token that is present but fails verification (bad signature, expired,
                // malformed) is rejected outright, with no fallback to the password check.
                return Optional.of(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }
        else
        {
            return authenticateAgainstTableAccess(context);
        }
    }



    private void refreshJWT(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
    {
        DesignerAuthentication designerAuthentication = (DesignerAuthentication) requestContext.getProperty(ATTRIBUTE_DESIGNER_AUTH);
        if (designerAuthentication != null)
        {
            // Remaining lifetime; negative when the expiry is already past.
            Duration tokenRemainingTime = Duration.between(LocalDateTime.now(), designerAuthentication.getExpires());
            // Renews once fewer than 600 seconds remain. For example, an expiry 9 minutes away
            // gives 540 seconds, so a new token goes into X-AuthToken with the same login,
            // repository and user name and a fresh one-year expiry.
            if (tokenRemainingTime.getSeconds() < 10 * 60) //  < 10 min.
            {
                responseContext.getHeaders().add("X-AuthToken", designerJWT.createJWT(designerAuthentication.getLoginName(), designerAuthentication.getRepository(), designerAuthentication.getUserName()));
            }
        }
    }

    private Optional<Response> authenticateAgainstTableAccess(ContainerRequestContext context)
    {
        HttpRequestCallbackHandler cbh = HttpRequestCallbackBuilder.checkCustomHeader() //
            .checkAuthHeader(true) //
            .build(context);
        
        final PasswordCallback passwordCallback = new PasswordCallback("password", false);
        final NameCallback nameCallback = new NameCallback("name");
        final X4TokenCallback tokenCallback = new X4TokenCallback();
        
        try
        {
            // Fills the name, password and token callbacks from the request; any failure here is
            // caught below and answered with 401.
            cbh.handle(new Callback[] {passwordCallback, nameCallback, tokenCallback});
            
            // check passwd
            Optional<Element> user = new TableAccess().getUser(nameCallback.getName(), passwordCallback.getPassword());
            // Empty when no user entry matches both the login and the password hash.
            if (!user.isPresent())
            {
                return Optional.of(Response.status(Response.Status.UNAUTHORIZED).build());
            }
            else
            {
                final String subject = nameCallback.getName();
                // The user's id element, trimmed, becomes the repository folder; a user without
                // one throws, which ends in 401.
                final String folder = new XmlTools().selectOneElement("id" , user.get()) //
                                                    .map(Node::getTextContent) //
                                                    .map(String::trim) //
                                                    .orElseThrow(IllegalStateException::new);
                
                context.setProperty(ATTRIBUTE_LOGIN_NAME, subject); 
                context.setProperty(ATTRIBUTE_FOLDER, folder); 
                // Issues a token for the user and verifies it at once, yielding a
                // DesignerAuthentication shaped exactly like the token path's; the OS user name
                // comes from the DesignerContextFilter header.
                context.setProperty(ATTRIBUTE_DESIGNER_AUTH, designerJWT.verifyJWT(designerJWT.createJWT(subject, folder, context.getHeaders().getFirst(DesignerContextFilter.OS_USERNAME_HEADER))).orElseThrow(IllegalStateException::new)); 
            }
        }
        catch (Exception e)
        {
            // Any exception from the callbacks, the table lookup or the token step is logged and
            // turned into 401.
            LOG.error(e.getMessage(), e);
            return Optional.of(Response.status(Response.Status.UNAUTHORIZED).build());
        }
        
        return Optional.empty();
    }
    
    private String getJWTToken(final ContainerRequestContext request)
    {
        final String authHeader = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        // The scheme is matched case-insensitively, so "Token abc" and "token abc" both yield
        // "abc"; the token itself keeps its case.
        if (authHeader != null && authHeader.toLowerCase().startsWith(AUTH_HEADER_TOKEN))
        {
            return authHeader.substring(AUTH_HEADER_TOKEN.length());
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Name binding: the filter runs only for resource classes or methods annotated with this.
     */
    @NameBinding
    @Target({ ElementType.TYPE, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DesignerAuthorizationRequired {}
}
