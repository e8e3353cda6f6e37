package t3.eldanex.gui.window.tabs;

/**
 * A tab of the main window's editor area that a connection prompt may be shown for (null when the
 * prompt comes from a dialog).
 */
public interface EditorTab {

	/** The title of the tab. */
	String getTitle();
}
