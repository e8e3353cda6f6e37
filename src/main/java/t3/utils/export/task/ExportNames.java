package t3.utils.export.task;

/**
 * The keys of the jobs of a BSON export, by what each dumps. A database name holds neither "." nor
 * "$", so the keys of different things never clash.
 */
public final class ExportNames {

	private ExportNames() {
	}

	public static String collectionKey(String databaseName, String collectionName) {
		// E.g. ("shop", "orders") gives "shop.orders". The collection part may hold dots.
		return databaseName + "." + collectionName;
	}

	public static String usersAndRolesKey(String databaseName) {
		// E.g. "shop" gives "$usersAndRoles:shop".
		return "$usersAndRoles:" + databaseName;
	}

	public static String oplogKey() {
		return "$oplog";
	}
}
