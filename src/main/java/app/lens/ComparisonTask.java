package app.lens;

/**
 * A comparison of two collections run by the remote server.
 */
public record ComparisonTask(String getName, String description, CollectionLocation source,
		CollectionLocation target, CompareConfig options) implements Task {

	/**
	 * Delegates, so both names always give "compare".
	 */
	public String type() {
		return getType();
	}

	@Override
	public String getType() {
		return "compare";
	}
}
