/*
 * The four outcomes of an unsaved-changes prompt, including cancelling it.
 */
package t3.utils.gui.connection;

public enum UnsavedChangesChoice {

	SAVE_AS_QUERY,
	
	SAVE_AS_FILE,

	DO_NOT_SAVE,
	
	CANCEL
}
