package t3.eldanex.gui.templates;

/**
 * The first command that an IntelliShell opened on a tree item holds for that item: a find on a
 * collection or view, or the lookup of a user or a role.
 */
public enum QueryTemplates {
	COLLECTION_FIND("db.getCollection(\"%s\").find({})"),
	GET_USER("db.getUser(\"%s\")"),
	GET_ROLE("db.getRole(\"%s\", { showPrivileges: true })");

	private final String format;

	QueryTemplates(String format) {
		this.format = format;
	}

	/** The command for the named item; quotes and backslashes in the name are escaped. */
	public String format(String name) {
		// Backslashes are escaped first; else the backslashes added before quotes would be
		// doubled. A null name gives "".
		String escaped = name == null ? "" : name.replace("\\", "\\\\").replace("\"", "\\\"");
		return String.format(format, escaped);
	}
}
