package t3.core.model;

/**
 * How much of a set a feature or an operation covers: none of it, some of it, or all of it.
 */
public enum Coverage {
	/**
	 * Declared from least to most, so compareTo orders by coverage.
	 */
	NONE, SOME, ALL
}
