package t3.eldanex.gui.usage;

/** The uses of features that the usage statistics count. */
public enum UsageEvent {
	/**
	 * Events are sent by their constant name, so renaming a constant changes the value the
	 * statistics receive.
	 */
	INDEX_COPIED
}
