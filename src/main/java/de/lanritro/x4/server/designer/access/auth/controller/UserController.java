/*
 * Serves user-related designer calls. It lists active users as API User objects, issues designer
 * tokens bundled with the server version and repository, and rejects designer clients whose
 * version differs from the server's. The server version is read once, when the controller is
 * built.
 */
package de.lanritro.x4.server.designer.access.auth.controller;

import de.lanritro.x4.server.auth.beans.DbUser;
import de.lanritro.x4.server.auth.dao.UserDao;
import de.lanritro.x4.server.designer.access.auth.DesignerJWT;
import de.lanritro.x4.server.designer.access.exception.VersionMismatchException;
import de.lanritro.x4.server.shared.perm.Token;
import de.lanritro.x4.server.shared.perm.User;
import de.lanritro.x4.server.shared.project.beans.Version;

import java.util.List;
import java.util.stream.Collectors;

public class UserController
{
    private final UserDao userDao;
    private final DesignerJWT designerJWT;
    private final Version version;

    public UserController()
    {
        super();
        userDao = new UserDao();
        designerJWT = new DesignerJWT();
        version = Version.getCurrentVersion();
    }

    public List<User> getActiveUsers()
    {
        return userDao.allActiveUsers().stream().map(this::dbToApi).collect(Collectors.toList());
    }

    // ~ private methods ****************************************************************************************************************************************************************************

    private User dbToApi(DbUser u)
    {
        final User user = new User();
        
        // First and last name joined by one space; for example, first name A and last name B give
        // "A B".
        user.setDisplayName(u.getFirstName() + " " + u.getLastName());
        user.setId(u.getId());
        user.setLoginName(u.getLoginName());
        
        return user;
    }

    public Token createNewToken(String loginName, String repository, String userName)
    {
        // The repository goes into the token's folder claim and is also returned alongside the
        // token.
        return new Token(designerJWT.createJWT(loginName, repository, userName), version.toVersionString(), repository);
    }

    public UserController checkVersion(String designerVersion)
    {
        // Equality is decided by Version.equals against a Version built from the designer's
        // string.
        if (!version.equals(new Version(designerVersion)))
        {
            throw new VersionMismatchException("There is a mismatch between the X4 Server version (" + version.toVersionString() + ") and the X4 Designer version (" + designerVersion + ")");
        }

        // Returns this so a caller can chain createNewToken or another call after the check.
        return this;
    }
}
