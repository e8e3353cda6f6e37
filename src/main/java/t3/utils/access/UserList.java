/*
 * Keeps an ordered list of UserInfo entries and answers lookups over it: users by exact name,
 * users holding a role, and a sorted map of role names to databases. findAllByName wraps the
 * string as a role name with an empty database, which findRole treats as any database.
 */
package t3.utils.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserList
{
    protected List users = new ArrayList();

    public void copyFrom(UserList p)
    {
        // Shares p's list rather than copying it, so later additions or removals through either
        // object affect both.
        this.users = p.users;
    }

    public void addUser(UserInfo n)
    {
        users.add(n);
    }

    public List getUsers()
    {
        return users;
    }

    public List findMatching(Role r)
    {
        // A null or unnamed role returns the live list itself, not a filtered copy.
        if (r == null || r.getName().isEmpty())
            return users;

        ArrayList list = new ArrayList();

        for (UserInfo u : (List<UserInfo>) users)
        {
            Role found = u.findRole(r.getName(), r.getDatabase());

            if (found != null)
                list.add(u);
        }

        return list;
    }

    public UserInfo findByName(String name)
    {
        for (UserInfo u : (List<UserInfo>) users)
            if (Objects.equals(u.getName(), name))
                return u;

        return null;
    }

    public List findAllByName(String name)
    {
        return findMatching(new Role(name, ""));
    }

    public boolean removeUser(UserInfo u)
    {
        // UserInfo does not override equals, so only the same instance is removed, not a user with
        // equal name and database.
        return users.remove(u);
    }

    public SortedMap getRoleDatabaseMap()
    {
        // Sorted map and sets collapse duplicates: read@sales held by two users plus read@hr gives
        // {read=[hr, sales]}.
        SortedMap results = new TreeMap();

        for (UserInfo user : (List<UserInfo>) users)
        {
            for (Role r : (List<Role>) user.getRoles())
            {
                SortedSet databases = (SortedSet) results.get(r.getName());

                if (databases == null)
                {
                    databases = new TreeSet();
                    results.put(r.getName(), databases);
                }

                databases.add(r.getDatabase());
            }
        }

        return results;
    }
}
