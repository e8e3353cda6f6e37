package t3.eldanex.gui.chatGPT.context;

/** Defines which chatGPT left-side view is active. */
public enum ViewMode
{
	/**
	 * TAB and COLLECTION are the only two left-side views.
	 */
	TAB, COLLECTION
}
