/*
 * Lists every group from GroupDao as API Group objects, copying display name, id and name and
 * nothing else.
 */
package de.lanritro.x4.server.designer.access.auth.controller;

import de.lanritro.x4.server.auth.beans.DbGroup;
import de.lanritro.x4.server.auth.dao.GroupDao;
import de.lanritro.x4.server.shared.perm.Group;

import java.util.List;
import java.util.stream.Collectors;

public class GroupController
{
    // ~ instance variables ******************************************************************************************************************************************************************************

    private final GroupDao groupDao;

    public GroupController()
    {
        // Each controller owns its own DAO instance.
        groupDao = new GroupDao();
    }

    // ~ Methoden ************************************************************************************************************************************************************************************

    public List<Group> getGroups()
    {
        // Keeps the DAO's order; an empty DAO result gives an empty list.
        return groupDao.allGroups().stream().map(this::dbToApi).collect(Collectors.toList());
    }

    // ~ private methods ****************************************************************************************************************************************************************************

    private Group dbToApi(DbGroup g)
    {
        // Only these three fields reach the API object; any other DbGroup data is dropped.
        final Group group = new Group();
        
        group.setDisplayName(g.getDisplayName());
        group.setId(g.getId());
        group.setName(g.getName());
        
        return group;
    }
}
