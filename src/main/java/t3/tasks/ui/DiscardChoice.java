package t3.tasks.ui;

/**
 * What to do with unsaved changes before another task is loaded.
 */
public enum DiscardChoice {
	/**
	 * Both choices go on with the load; they differ only in saving first.
	 */
	SaveAndContinue, DiscardAndContinue
}
