package t3.utils.export;

/**
 * An item the transfer screens list (a source, a target): what they show for it.
 */
public interface DisplayItem {

	String getDisplayName();
}
