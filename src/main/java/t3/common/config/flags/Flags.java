package t3.common.config.flags;

/**
 * Switches read from system properties named "3t.flags.&lt;name&gt;" (off unless set to true).
 */
public final class Flags {

	private Flags() {
	}

	/** Caps whole-collection scans (such as a reschema run) at 1000 documents: "3t.flags.rowLimit". */
	public static boolean isRowLimitEnabled() {
		// True only when the property is "true", ignoring case; it is read again on every call.
		return Boolean.getBoolean("3t.flags.rowLimit");
	}
}
