package app.eldanex.gui;

/** The query, sort and scope a Map-Reduce tab starts with; empty ones start it blank. */
record MapReduceSpec(String query, String sort, String scope) {

	static MapReduceSpec empty() {
		// Empty strings, not nulls, so callers can use the fields without null checks.
		return new MapReduceSpec("", "", "");
	}
}
