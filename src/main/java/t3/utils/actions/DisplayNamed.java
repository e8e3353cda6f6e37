package t3.utils.actions;

/**
 * A named group in a tree, such as a category of actions.
 */
public interface DisplayNamed {

	/** The name shown to the user. */
	String getDisplayString();

	/** The group this one belongs to, or null for a top-level group. */
	DisplayNamed getParent();
}
