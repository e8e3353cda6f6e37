package t3.eldanex.gui.resources;

/**
 * A popup lifecycle that runs a callback when the popup closes.
 */
class RunnableLifecycle implements PaneLifecycle {

	private final Runnable onClose;
	/**
	 * Volatile, so a flag set on one thread is seen when read on another.
	 */
	private volatile boolean recentlyClosed;

	RunnableLifecycle(Runnable onClose) {
		this.onClose = onClose;
	}

	@Override
	public void onClosed() {
		// A null callback is allowed; closing then runs nothing.
		if (onClose != null) {
			onClose.run();
		}
	}

	@Override
	public void setRecentlyClosed(boolean recentlyClosed) {
		this.recentlyClosed = recentlyClosed;
	}

	@Override
	public boolean isRecentlyClosed() {
		return recentlyClosed;
	}
}
