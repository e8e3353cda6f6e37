package t3.eldanex.gui.roles;

/** Which roles the roles tab lists: all, only user-defined ones, or only built-in ones. */
enum RoleFilter {
	ALL,
	USER,
	BUILTIN
}
