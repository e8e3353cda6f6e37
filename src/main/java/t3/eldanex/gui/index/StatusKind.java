package t3.eldanex.gui.index;

/** The kinds of message of the index manager's status bar. */
enum StatusKind {
	/**
	 * Each kind needs a colour in StatusBar.showMessage's switch.
	 */
	INFO,
	SUCCESS,
	ERROR
}
