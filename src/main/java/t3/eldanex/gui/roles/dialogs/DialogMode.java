package t3.eldanex.gui.roles.dialogs;

/** What a {@link RoleDialog} does with its role: create it, change it, or only show it. */
public enum DialogMode {
	ADD_NEW_2_6,
	EDIT_2_6,
	VIEW_2_6;

	/**
	 * True for ADD_NEW_2_6 and EDIT_2_6; only VIEW_2_6 is read-only.
	 */
	public boolean isEditable() {
		return this != VIEW_2_6;
	}
}
