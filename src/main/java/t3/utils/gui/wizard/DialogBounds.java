package t3.utils.gui.wizard;

/**
 * Whether a wizard dialog remembers its size and position between openings.
 */
public enum DialogBounds {
	/** Nothing is remembered: the dialog opens with its computed (or set) bounds. */
	NONE,
	/** Size and position are remembered for the session. */
	REMEMBERED
}
