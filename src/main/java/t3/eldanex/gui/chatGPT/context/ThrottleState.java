package t3.eldanex.gui.chatGPT.context;

/** Throttle state that prevents excessive refreshes while re-layout is in progress. */
final class ThrottleState
{
	// Factor applied by scaleDown.
	private static final double DECAY_FACTOR = 0.9;

	// Last value marked as current; -1 until set.
	private int lastValue = -1;
	
	private boolean dirty;

	/**
	 * Determines whether the component should refresh for the incoming value.
	 *
	 * <p>Non-positive values or an inactive state mark the state dirty and return false.
	 *
	 * @param value Incoming value.
	 * @param isActive True when the receiver is active.
	 * @return the resulting boolean.
	 */
	boolean shouldRefresh(int value, boolean isActive)
	{
		// An unusable value or inactive receiver leaves the state dirty, so the next valid value
		// refreshes even if it equals the last one.
		if (value <= 0 || !isActive)
		{
			dirty = true;
			return false;
		}

		// Refresh happens when a change is pending or the value moved since markCurrent.
		return dirty || value != lastValue;
	}

	/**
	 * Applies proportional shrink relative to the current value but holds at the floor value.
	 */
	static int scaleDown(int currentSize, int floor)
	{
		// Truncates after scaling. Example: 105 with floor 50 gives 94; 52 gives 50.
		return Math.max((int)(currentSize * DECAY_FACTOR), floor);
	}

	/** 
	 * Mark current.
	 * <p>
	 * Stores the value as current and clears the dirty flag.
	 *
	 * @param value Value to store.
	 */
	void markCurrent(int value)
	{
		lastValue = value;
		dirty = false;
	}

	/** Marks dirty. */
	void markDirty()
	{
		dirty = true;
	}

	/**
	 * Returns whether dirty.
	 *
	 * @return the resulting boolean.
	 */
	boolean isDirty()
	{
		return dirty;
	}
}
