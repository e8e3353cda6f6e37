/*
 * Lists the toolbar tools as constants, each carrying three strings: the stored id, the button
 * label and the tooltip text. The getters return these strings as given, and the enum does nothing
 * else.
 */
package app.utils;

/**
 * The tools of the global toolbar. The id is stored in the toolbar settings (the set of enabled
 * tools) and sent with toolbar click telemetry, so ids must keep their values.
 */
public enum ToolId {
	/**
	 * The constant name and the id differ in form (QUERY_PROFILER against "queryProfiler"), so
	 * code that maps stored text back to a tool has to compare with getId; valueOf would not find
	 * "queryProfiler".
	 */
	CONNECT("connect", "Connect", "Connect to a MongoDB server or open the Connection Manager"),
	COLLECTION("collection", "Collection", "Open the selected collection in a new tab"),
	VIEWER("viewer", "Viewer", "Open the selected collection in the viewer"),
	INTELLISHELL("intellishell", "IntelliShell", "Open IntelliShell, the MongoDB shell with autocompletion"),
	SQL("sql", "SQL", "Query MongoDB with SQL"),
	AGGREGATE("aggregate", "Aggregate", "Build aggregation queries stage by stage"),
	QUERY_PROFILER("queryProfiler", "Profiler", "Find slow queries with the Query Profiler"),
	COMPARE("compare", "Compare", "Compare and sync the documents of two collections"),
	SCHEMA("schema", "Schema", "Analyze the schema of a collection"),
	RESCHEMA("reschema", "Reschema", "Restructure the documents of collections"),
	TASKS("tasks", "Tasks", "Open the list of saved and scheduled tasks"),
	EXPORT("export", "Export", "Export collections, views or query results"),
	IMPORT("import", "Import", "Import data into a collection"),
	DATAMASKING("dataMasking", "Data Masking", "Mask sensitive data in collections"),
	SQLMIGRATION("sqlMigration", "SQL Migration", "Migrate data between SQL databases and MongoDB"),
	SQLTOMONGO("sqlToMongo", "SQL > MongoDB Migration", "Migrate SQL tables to MongoDB collections"),
	MONGOTOSQL("mongoToSql", "MongoDB > SQL Migration", "Migrate MongoDB collections to SQL tables"),
	DATATRANSFER("dataTransfer", "Data Transfer", "Export, import and migrate data"),
	USERS("users", "Users", "Manage the users of a database"),
	ROLES("roles", "Roles", "Manage the roles of a database"),
	MANAGEACCESS("manageAccess", "Manage Access", "Manage the users and roles of a database"),
	FEEDBACK("feedback", "Feedback", "Send us your feedback"),
	HELP("help", "Help", "Feedback and support"),
	WANT_MORE("wantMore", "Want More?", "See what the other editions offer");

	/**
	 * This string is what has to keep its value. A constant can be renamed in code while its id
	 * stays the same.
	 */
	private final String id;
	private final String name;
	private final String toolTipText;

	ToolId(String id, String name, String toolTipText) {
		this.id = id;
		this.name = name;
		this.toolTipText = toolTipText;
	}

	public String getId() {
		return id;
	}

	/**
	 * The label may hold spaces and symbols ("SQL > MongoDB Migration"), unlike the id, so it
	 * cannot stand in for the id.
	 */
	public String getName() {
		return name;
	}

	public String getToolTipText() {
		return toolTipText;
	}
}
