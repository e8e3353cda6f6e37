package app.utils;

import org.eclipse.swt.custom.CTabFolder;

/**
 * A control that holds tabs of its own.
 */
public interface AskQuestionFactory {

	CTabFolder getTabFolder();
}
