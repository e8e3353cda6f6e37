package t3.utils.docsview.edit;

import app.utils.docsview.DocumentScope;

/**
 * One choice of which documents an edit applies to, as the edit dialogs list it.
 */
public class ScopeOption {

	/**
	 * Filled by ValueDialog.addScope. The title goes into the combo, and the description shows
	 * below it.
	 */
	public String title;
	public String description;
	public DocumentScope scope;
}
