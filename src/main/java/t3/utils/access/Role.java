/*
 * Models a role in one database, together with its privileges and other roles. copy and clone give
 * deep copies: each Privilege is cloned and each Role in both role lists is copied recursively.
 * Roles are compared by name and database through matches, not by object identity; addRoles,
 * removeRoles and hasRole all rely on this. getTypeIcon picks the icon from the role type.
 */
package t3.utils.access;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

public class Role implements Cloneable
{
    private String name;

    private String database;

    private RoleType type = RoleType.UNKNOWN;

    /**
     * Both privilege lists are returned live by their getters; setPrivileges stores the given list
     * without copying, and directPrivileges has no setter.
     */
    private List directPrivileges = new ArrayList();

    private List privileges = new ArrayList();

    /**
     * roles changes only through addRoles and removeRoles, which go by name and database;
     * inheritedRoles is only exposed through its getter and copied by copyTo.
     */
    private List roles = new ArrayList(0);

    private List inheritedRoles = new ArrayList(0);

    public Role(String role, String database)
    {
        this.name = role;
        this.database = database;
    }

    public Role()
    {
        // Empty strings rather than null, so matches can call equals on this role's name and
        // database.
        this("", "");
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDatabase()
    {
        return database;
    }

    public void setDatabase(String database)
    {
        this.database = database;
    }

    public RoleType getType()
    {
        return type;
    }

    public void setType(RoleType type)
    {
        this.type = type;
    }

    public Role copy()
    {
        Role u = new Role();
        copyTo(u);

        return u;
    }

    public void copyTo(Role clone)
    {
        try
        {
            clone.name = this.name;
            clone.database = this.database;
            clone.type = this.type;

            // Each list is replaced by a new one sized to the source, so the target never shares a
            // list with this role.
            clone.directPrivileges = new ArrayList(directPrivileges.size());

            for (Privilege p : (List<Privilege>) directPrivileges)
                clone.directPrivileges.add((Privilege) p.clone());

            clone.privileges = new ArrayList(privileges.size());

            for (Privilege p : (List<Privilege>) privileges)
                clone.privileges.add((Privilege) p.clone());

            clone.inheritedRoles = new ArrayList(inheritedRoles.size());

            // copy recurses here, so every nested role is duplicated together with its own
            // privilege and role lists.
            for (Role r : (List<Role>) inheritedRoles)
                clone.inheritedRoles.add(r.copy());

            clone.roles = new ArrayList(roles.size());

            for (Role r : (List<Role>) roles)
                clone.roles.add(r.copy());
        }
        catch (CloneNotSupportedException e)
        {
        }
    }

    public List<Privilege> getDirectPrivileges()
    {
        return directPrivileges;
    }

    public void setPrivileges(List privs)
    {
        this.privileges = privs;
    }

    public List<Role> getRoles()
    {
        return roles;
    }

    public void addRoles(List r)
    {
        // Stores the given objects, not copies. Duplicates within r are also skipped, because
        // hasRole sees earlier additions: adding [a@admin, a@admin] to an empty list adds one.
        for (Role newRole : (List<Role>) r)
            if (!hasRole(newRole))
                roles.add(newRole);
    }

    public void removeRoles(List r)
    {
        // Removes at most the first match for each requested role. The break matters because count
        // is fixed before the loop and remove shifts the later elements.
        for (Role newRole : (List<Role>) r)
            for (int count = roles.size(), i = 0; i < count; i++)
                if (((Role) roles.get(i)).matches(newRole))
                {
                    roles.remove(i);
                    break;
                }
    }

    public boolean hasRole(Role r)
    {
        for (Role r2 : (List<Role>) roles)
            if (r2.matches(r))
                return true;

        return false;
    }

    public List<Role> getInheritedRoles()
    {
        return inheritedRoles;
    }

    public List<Privilege> getPrivileges()
    {
        return privileges;
    }

    public boolean matches(Role n)
    {
        // A null argument is false, but this role's own name and database must be non-null for
        // equals.
        if (n == null)
            return false;

        return this.name.equals(n.name) && this.database.equals(n.database);
    }

    public Image getTypeIcon()
    {
        // USER roles get the custom-role icon; BUILTIN, UNKNOWN and any other value share the
        // plain role icon.
        switch (type)
        {
            case USER:
                return IconRegistry.getImage(IconKey.RoleCustom);

            case BUILTIN:
            case UNKNOWN:
            default:
                return IconRegistry.getImage(IconKey.Role);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
