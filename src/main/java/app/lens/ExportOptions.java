package app.lens;

import java.util.List;

/**
 * The find query a saved task runs with, as Extended JSON (null for none), and the notes about
 * parts of the query the remote server does not apply.
 */
record ExportOptions(String query, String projection, List warnings) {

	/** No query and nothing to note, as for a whole collection. */
	static final ExportOptions NONE = new ExportOptions(null, null, List.of());
}
