package app.utils;

import org.eclipse.swt.custom.CTabFolder;

/**
 * A tab whose content can be read again from the server on request, such as from a Refresh
 * button or menu entry.
 */
public interface AskQuestionFactory {

	/** Reads the content again. */
	void refresh();

	/** The folder of the tabs the content holds itself, or null for none. */
	default CTabFolder getTabFolder() {
		// Null means the content holds no tab folder of its own.
		return null;
	}
}
