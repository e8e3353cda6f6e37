package t3.utils.editing;

import org.eclipse.swt.widgets.Shell;

/**
 * An editor window whose text may hold changes that are not saved yet, so that closing what it
 * belongs to can ask first.
 */
public interface UnsavedEditor {

	/** Whether the editor's text differs from what it last saved (or was opened with). */
	boolean hasUnsavedChanges();

	/** Brings the editor to the front. */
	void focus();

	/**
	 * Callers should expect a null or disposed shell, as JsonEditorDialog checks for both.
	 */
	Shell getShell();
}
