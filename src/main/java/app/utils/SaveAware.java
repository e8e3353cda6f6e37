package app.utils;

/**
 * A tab that holds work which may be unsaved (a collection tab's query): before its tab closes the
 * user is asked whether to save it.
 */
public interface SaveAware extends ApplyPlanner {

	/**
	 * Asks whether to save the unsaved work now.
	 *
	 * @return whether to go on
	 */
	boolean confirmSave();

	/** Asks about the unsaved work before the tab closes; the answers go into the options. */
	void promptUnsaved(SavePromptOptions options);

	/**
	 * Closing a tab always leads to the prompt, so an implementer only writes promptUnsaved.
	 */
	@Override
	default void prepareClose(SavePromptOptions options) {
		promptUnsaved(options);
	}
}
