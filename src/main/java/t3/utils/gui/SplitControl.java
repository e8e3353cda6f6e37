package t3.utils.gui;

/**
 * A control that can be split into two panes.
 */
public interface SplitControl {

	/**
	 * Each direction is asked separately, so a control may allow one and not the other.
	 */
	boolean canSplitVertically();

	boolean canSplitHorizontally();
}
