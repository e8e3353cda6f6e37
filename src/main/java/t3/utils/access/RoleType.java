package t3.utils.access;

public enum RoleType
{
    BUILTIN,
    USER,  // User created
    /**
     * Default type of every new Role; it gets the same icon as BUILTIN.
     */
    UNKNOWN;
}
