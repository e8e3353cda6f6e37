package t3.eldanex.gui.chatGPT.context;

import t3.mcp.tabs.GeneratedTarget;

/**
 * Makes the active workspace tab the working tab of the attached context, unless the user locked
 * the context (paused) or an answer is being generated (suspended).
 */
final class ActiveTabSync {

	private final AttachedTabSelection model;
	private final ActiveTabSource source;
	private final Runnable onChange;
	private boolean paused;
	private boolean suspended;

	ActiveTabSync(AttachedTabSelection model, ActiveTabSource source, Runnable onChange) {
		this.model = model;
		this.source = source;
		this.onChange = onChange;
	}

	void initialize() {
		source.subscribe(this::follow);
		// Subscribes first and then takes the current tab, so a change in between is not missed.
		adoptCurrent();
	}

	/** Takes the tab that is active now as the working tab, unless locked. */
	void adoptCurrent() {
		if (!paused) {
			follow(source.current());
		}
	}

	private void follow(GeneratedTarget target) {
		// Changes that come while paused or suspended are dropped, not queued. Resuming rereads
		// the active tab instead.
		if (paused || suspended) {
			return;
		}
		if (target == null) {
			return;
		}
		// onChange runs only when selectDescriptor reports that the working tab changed.
		if (model.selectDescriptor(target)) {
			onChange.run();
		}
	}

	/** While suspended the working tab stays; when resumed it catches up with the active tab. */
	void setSuspended(boolean suspended) {
		boolean resumed = this.suspended && !suspended;
		this.suspended = suspended;
		if (resumed) {
			adoptCurrent();
		}
	}

	void setPaused(boolean paused) {
		boolean resumed = this.paused && !paused;
		this.paused = paused;
		if (resumed) {
			adoptCurrent();
		}
	}

	boolean isPaused() {
		return paused;
	}
}
