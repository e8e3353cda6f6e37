package t3.utils.gui;

import org.eclipse.swt.custom.CTabFolder;

/**
 * What the tab area asks of a tab's content.
 */
public interface TabCallbacks {

	/**
	 * Whether the content has changes that are not saved.
	 */
	boolean isDirty();

	/**
	 * The tab folder inside the content, or null.
	 */
	CTabFolder getInnerTabFolder();
}
