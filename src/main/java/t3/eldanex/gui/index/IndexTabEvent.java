package t3.eldanex.gui.index;

/** What the index manager tabs tell each other over the {@link IndexEventBus}. */
public enum IndexTabEvent {
	/** An index was copied: tabs update their Paste button. */
	INDEX_COPIED,
	/** An index of a time-series collection changed: tabs of it list their indexes again. */
	TIMESERIES_INDEX_MODIFIED
}
