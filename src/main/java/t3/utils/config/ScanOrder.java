package t3.utils.config;

/**
 * Which documents a schema scan reads first.
 */
public enum ScanOrder {
	/**
	 * Reordering these constants changes their ordinals, and renaming one changes its name() and
	 * what valueOf accepts.
	 */
	FIRST, LAST, RANDOM
}
