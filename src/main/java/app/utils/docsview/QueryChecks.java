package app.utils.docsview;

import java.util.regex.Pattern;

/**
 * Checks on the query text a view shows results of.
 */
final class QueryChecks {

	/** A projection that leaves out _id: "_id": 0 or "_id": false. */
	private static final Pattern ID_EXCLUDED = Pattern.compile("[\"']?_id[\"']?\\s*:\\s*(0|false)\\b");

	private QueryChecks() {
	}

	/**
	 * True when the documents of the query cannot be edited: its projection leaves out _id, so no
	 * document can be addressed for an update.
	 */
	static boolean isReadOnlyQuery(String command) {
		// Any match anywhere in the text counts, e.g. { _id: 0 }; a null command is never
		// read-only.
		return command != null && ID_EXCLUDED.matcher(command).find();
	}
}
