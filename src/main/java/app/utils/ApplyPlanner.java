package app.utils;

/**
 * A tab control that may hold unsaved changes: before its tab closes it is asked to save them
 * (or to let the closing be cancelled).
 */
public interface ApplyPlanner {

	/**
	 * Offers to save unsaved changes; sets {@link SavePromptOptions#cancelled} to stop the closing
	 * and may set {@link SavePromptOptions#discardAll} to close later tabs without asking.
	 */
	void prepareClose(SavePromptOptions options);

	/** Whether the tab may close at all. */
	default boolean canClose() {
		// By default a tab may always close; saving and cancelling are left to prepareClose.
		return true;
	}
}
