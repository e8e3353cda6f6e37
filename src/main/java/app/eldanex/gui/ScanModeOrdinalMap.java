package app.eldanex.gui;

/**
 * Ordinal lookup table for switches over {@link IndexHintType}.
 */
class ScanModeOrdinalMap {

	/**
	 * Array slot i holds the case number for the IndexHintType with ordinal i; ordinals left unset stay
	 * 0.
	 */
	static final int[] $SwitchMap$t3$eldanex$gui$IndexHintType = new int[IndexHintType.values().length];

	static {
		try {
			// Each entry is guarded separately, so a constant missing at run time leaves only its
			// own slot at 0.
			$SwitchMap$t3$eldanex$gui$IndexHintType[IndexHintType.COLLECTION_SCAN.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$t3$eldanex$gui$IndexHintType[IndexHintType.INDEX_NAME.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$t3$eldanex$gui$IndexHintType[IndexHintType.INDEX_SPEC_DOC.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}

}
