/*
 * Holds a user's name, database, auth source, assigned roles, privilege roles and custom data, and
 * answers CollectionAccessHolder queries from its privileges. Both role lists compare entries by
 * name and database. addRole stores the given object, while addRoles, copyFrom and copy store
 * copies. The privileges list holds Role objects; collectDatabases and hasCollectionAccess walk
 * each role's privileges and read their resource patterns. copyFrom deep-copies both lists but
 * shares the customData object with the source.
 */
package t3.utils.access;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import app.utils.connman.CollectionAccessHolder;
import t3.utils.document.DocumentAttribute;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

public class UserInfo implements CollectionAccessHolder
{
    private String name;

    private String authSource;

    private String database;

    private List roles = new ArrayList();

    private List privileges = new ArrayList();

    private DocumentAttribute customData = new DocumentAttribute();

    public UserInfo()
    {
        this("", "");
    }

    public UserInfo(String name)
    {
        this(name, "");
    }

    public UserInfo(String name, String db)
    {
        this.name = name;
        this.database = db;
    }

    @Override
    public String getName()
    {
        // A null name is reported as "", but isSameUser reads the field directly.
        return name == null ? "" : name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List getRoles()
    {
        return roles;
    }

    public void setRoles(List roles)
    {
        // Copies into a new list, so later changes to the caller's list don't reach this user,
        // though the Role elements are shared.
        this.roles = new ArrayList(roles);
    }

    public void addRole(Role r)
    {
        if (!hasRole(r))
            roles.add(r);
    }

    public void addRoles(List roles)
    {
        // Each new role is copied before it is stored, unlike in addRole. A duplicate later in the
        // argument is skipped because hasRole sees the earlier addition.
        for (Role r : (List<Role>) roles)
            if (!hasRole(r))
            {
                Role newr = r.copy();
                this.roles.add(newr);
            }
    }

    public boolean hasRole(Role r)
    {
        for (Role lr : (List<Role>) roles)
            if (lr.matches(r))
                return true;

        return false;
    }

    public void removeRole(Role r)
    {
        // Only the first match is removed; the break is needed because count is fixed and remove
        // shifts later elements.
        for (int count = roles.size(), i = 0; i < count; i++)
            if (((Role) roles.get(i)).matches(r))
            {
                roles.remove(i);
                break;
            }
    }

    public void removeRoles(List roles)
    {
        for (Role r : (List<Role>) roles)
            removeRole(r);
    }

    public Role findRole(String name, String database)
    {
        for (Role item : (List<Role>) roles)
        {
            boolean matches = item.getName().equals(name);

            // An empty database acts as a wildcard: findRole("read", "") returns the first role
            // named read in any database, while findRole("read", "admin") needs both to match.
            // database must be non-null, and the stored object is returned, not a copy.
            if (!database.isEmpty())
                matches &= item.getDatabase().equals(database);

            if (matches)
                return item;
        }

        return null;
    }

    public List getPrivileges()
    {
        return privileges;
    }

    public void setPrivileges(List privileges)
    {
        this.privileges = new ArrayList(privileges);
    }

    public void addPrivilege(Role privilege)
    {
        // The argument is a Role, stored as given without a duplicate check.
        this.privileges.add(privilege);
    }

    public String getAuthSource()
    {
        return authSource;
    }

    public void setAuthSource(String authSource)
    {
        this.authSource = authSource;
    }

    public DocumentAttribute getCustomData()
    {
        return customData;
    }

    public void setCustomData(DocumentAttribute customData)
    {
        this.customData = customData;
    }

    public void copyFrom(UserInfo u)
    {
        database = u.database;
        name = u.name;
        authSource = u.authSource;

        // The lists are cleared in place, so references others hold to them see the new contents.
        roles.clear();

        for (Role r : (List<Role>) u.getRoles())
            roles.add(r.copy());

        privileges.clear();

        for (Role r : (List<Role>) u.getPrivileges())
            privileges.add(r.copy());

        // Assigns the reference, so edits to the DocumentAttribute through either user show in
        // both.
        customData = u.customData;
    }

    public UserInfo copy()
    {
        UserInfo u = new UserInfo();

        u.copyFrom(this);

        return u;
    }

    public String getDatabase()
    {
        return database;
    }


    /**
     * Appends to r, keeping its existing entries, each non-empty database named by a privilege
     * resource and not already in r. Cluster and any-resource patterns have empty databases and
     * are skipped; resources on "sales", "sales" and "" add "sales" once.
     */
    public void collectDatabases(List r)
    {
        for (Role role : (List<Role>) privileges)
            for (Privilege priv : role.getPrivileges())
            {
                String db = priv.getResource().getDatabase();

                if (!Strings.isNullOrEmpty(db) && !r.contains(db))
                    r.add(db);
            }
    }


    @Override
    public boolean hasCollectionAccess(String db, String col)
    {
        for (Role role : (List<Role>) privileges)
            for (Privilege priv : role.getPrivileges())
            {
                ResourcePattern p = priv.getResource();
                // Exact match on both names, with no wildcard: a pattern for database "sales" with
                // empty collection returns false for ("sales", "orders").
                if (p.getDatabase().equals(db) && p.getCollection().equals(col))
                    return true;
            }

        return false;
    }

    public void setDatabase(String database)
    {
        this.database = database;
    }

    public boolean isSameUser(UserInfo o)
    {
        // Identity by name and database, as in Role.matches; authSource is not compared.
        return (name.equals(o.name) && database.equals(o.database));
    }


    public static Image getIcon()
    {
        return IconRegistry.getImage(IconKey.UserColor);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
