package t3.eldanex.gui.chatGPT.context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import t3.mcp.tabs.GeneratedTarget;

/**
 * Holds one pending request to open the generated-result tab.
 */
final class PendingTabSlot {

	private final AtomicReference<GeneratedTarget> slot = new AtomicReference<>();
	private final AtomicBoolean claimed = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Stores the request unless it is null or the slot is closed.
	 *
	 * @param target the request to store
	 * @return `true` when this call created the first claim
	 */
	boolean offer(GeneratedTarget target) {
		// Once closed, offers are refused. The claimed flag is left as it was.
		if (target == null || closed.get()) return false;
		this.slot.set(target);
		// A later offer still replaces the stored target while already claimed. It returns true
		// only for the first offer since the last successful retry.
		return claimed.compareAndSet(false, true);
	}

	/**
	 * Transfers the stored request exactly once.
	 *
	 * @return the request, or `null` after transfer or close
	 */
	GeneratedTarget take() {
		// getAndSet makes concurrent take calls hand the target to one caller only.
		return slot.getAndSet(null);
	}

	/** Rejects future offers and clears the stored request. */
	void close() {
		closed.set(true);
		slot.set(null);
	}

	/**
	 * Releases the claim so a stored request can be claimed again.
	 *
	 * @return `true` when a stored request may be claimed again
	 */
	boolean retry() {
		claimed.set(false);
		// The claim is released first, then re-taken only if a target is still stored. On false
		// the claim stays released.
		return slot.get() != null && claimed.compareAndSet(false, true);
	}
}
