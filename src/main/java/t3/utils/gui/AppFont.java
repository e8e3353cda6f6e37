package t3.utils.gui;

import org.eclipse.swt.SWT;

/**
 * The font roles of the application: each is the system font with a size step and a style.
 */
public enum AppFont {
	DIALOG_TITLE_MAIN_FONT(4, SWT.BOLD),
	DIALOG_TITLE_DESCRIPTION_FONT(1, SWT.NORMAL),
	DIALOG_ERROR_MESSAGE_FONT(0, SWT.BOLD),
	PREFERENCES_USER_PROFILE_SUBTITLE(-1, SWT.NORMAL),
	SIDEBAR_TAB_FONT(0, SWT.NORMAL),
	IN_APP_REGISTRATION_DIALOG_TITLE_FONT(6, SWT.BOLD),
	RADIO_BUTTON_MAIN_FONT(1, SWT.BOLD);

	/**
	 * Points added to the system font's height; -1 is one point smaller.
	 */
	final int heightDelta;
	/**
	 * An SWT style such as SWT.BOLD; it replaces the system font's style.
	 */
	final int style;

	AppFont(int heightDelta, int style) {
		this.heightDelta = heightDelta;
		this.style = style;
	}
}
