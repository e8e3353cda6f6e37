package t3.eldanex.gui.resources;

/**
 * What a sidebar pane shown in a popup is told when the popup closes. A pane closed just now is
 * marked "recently closed" for a moment, so that the click that closed it does not open it again.
 */
interface PaneLifecycle {

	/**
	 * Called once the popup has closed.
	 */
	void onClosed();

	void setRecentlyClosed(boolean recentlyClosed);

	boolean isRecentlyClosed();
}
