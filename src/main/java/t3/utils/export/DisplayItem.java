package t3.utils.export;

/**
 * An item the transfer screens list (a source, a target): what they show for it, and whether it
 * may be written to.
 */
public interface DisplayItem {

	String getDisplayName();

	default boolean isReadOnly() {
		return false;
	}
}
