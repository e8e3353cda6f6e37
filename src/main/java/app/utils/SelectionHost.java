package app.utils;

/** The access the user has to a saved item: change it, or only read (open) it. */
public enum SelectionHost {
	/**
	 * The item may be changed and saved.
	 */
	READ_WRITE,
	/**
	 * The item may only be opened.
	 */
	READ_ONLY
}
