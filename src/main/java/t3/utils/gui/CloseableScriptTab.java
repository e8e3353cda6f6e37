package t3.utils.gui;

/**
 * Tab content that may refuse to close, e.g. to ask about unsaved changes first.
 */
public interface CloseableScriptTab {

	/**
	 * Whether the tab may close now; closing is true when the tab is being closed (not only asked).
	 */
	default boolean canClose(boolean closing) {
		return true;
	}

	/**
	 * Asks the tab to close; true when it may.
	 */
	default boolean tryClose(boolean closing) {
		// By default asking only checks canClose; override to act first, e.g. to save.
		return canClose(closing);
	}
}
