package t3.share;

/**
 * An item of a shared folder as the tree shows it: its name, and who set it read-only.
 */
public interface SharedItem {

	/**
	 * The name the tree shows for the item.
	 */
	String getName();

	/** Who set the item read-only, or null when every member may change it. */
	String getReadOnlyBy();
}
