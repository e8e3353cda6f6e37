package app.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.utils.connman.MongoServerConnection;

/**
 * Checks database and collection names against the MongoDB naming rules.
 */
public final class NameValidator {

	/** Characters a database name may not hold (the Windows rules, which also cover the others). */
	private static final String DATABASE_FORBIDDEN = "/\\. \"$*<>:|?";

	/** MongoDB's limit on a database name, in bytes. */
	private static final int MAX_DATABASE_NAME_BYTES = 63;

	private NameValidator() {
	}

	/**
	 * Whether a collection can be named as a property in the shell, as in {@code db.name.find()}:
	 * a JavaScript identifier.
	 */
	public static boolean isSimpleName(String name) {
		// For example "orders" passes, while "order-items", "a.b" and "1st" fail.
		return name != null && name.matches("[A-Za-z_$][A-Za-z0-9_$]*");
	}

	/**
	 * Checks a new name of a database or a collection against the rules both share.
	 *
	 * @return one message per rule the name breaks; empty when the name is valid.
	 */
	public static List<String> validate(String name) {
		List<String> problems = new ArrayList<>();
		// An empty name reports only that; the other checks are skipped.
		if (name == null || name.isEmpty()) {
			problems.add("The name must not be empty.");
			return problems;
		}
		if (name.indexOf('$') >= 0) {
			// Each broken rule adds its own message, so one name can get several.
			problems.add("The name must not contain '$'.");
		}
		if (name.indexOf('\0') >= 0) {
			problems.add("The name must not contain the null character.");
		}
		return problems;
	}

	/**
	 * @return one message per rule the name breaks; empty when the name is valid.
	 */
	public static List<String> validateDatabaseName(String name) {
		List<String> problems = new ArrayList<>();
		if (name == null || name.isEmpty()) {
			problems.add("The database name must not be empty.");
			return problems;
		}
		// One message per forbidden character found: "a.b c" gets two, for '.' and ' '.
		for (char c : DATABASE_FORBIDDEN.toCharArray()) {
			if (name.indexOf(c) >= 0) {
				problems.add("The database name must not contain '" + c + "'.");
			}
		}
		if (name.indexOf('\0') >= 0) {
			problems.add("The database name must not contain the null character.");
		}
		// Counted in UTF-8 bytes, not characters: 32 two-byte characters make 64 bytes and fail.
		if (name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_DATABASE_NAME_BYTES) {
			problems.add("The database name must be shorter than 64 bytes.");
		}
		return problems;
	}

	/**
	 * @return one message per rule the name breaks; empty when the name is valid.
	 */
	public static List<String> validateCollectionName(String name) {
		List<String> problems = new ArrayList<>();
		if (name == null || name.isEmpty()) {
			problems.add("The collection name must not be empty.");
			return problems;
		}
		if (name.indexOf('$') >= 0) {
			problems.add("The collection name must not contain '$'.");
		}
		if (name.indexOf('\0') >= 0) {
			problems.add("The collection name must not contain the null character.");
		}
		// The prefix is compared case-sensitively, so "System.x" passes.
		if (name.startsWith("system.")) {
			problems.add("The collection name must not start with 'system.'.");
		}
		return problems;
	}

	/**
	 * Finds a view of that name: documents cannot be written into a view.
	 *
	 * @return a message when the namespace holds a view; empty when it holds a collection or nothing,
	 *         or when the server cannot be asked.
	 */
	public static Optional<String> findCollectionConflict(MongoServerConnection connection, String database, String collection) {
		// Missing input gives no conflict rather than an error.
		if (connection == null || database == null || database.isEmpty() || collection == null || collection.isEmpty()) {
			return Optional.empty();
		}
		try {
			// Filtering by name returns at most the one entry for that namespace.
			for (org.bson.Document info : connection.getDatabase(database).listCollections()
					.filter(new org.bson.Document("name", collection))) {
				if ("view".equals(info.getString("type"))) {
					return Optional.of("'" + database + "." + collection + "' is a view, not a collection.");
				}
			}
		} catch (RuntimeException e) {
			// A failed listing is logged at debug level and treated as no conflict, so the caller
			// goes on.
			org.pmw.tinylog.Logger.debug(e, "Could not list the collections of {}", database);
		}
		return Optional.empty();
	}
}
