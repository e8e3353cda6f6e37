package t3.utils.gui.connection;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * The icon is fetched once per constant, when the enum is initialized.
 */
public enum MessageLevel {

	ERROR(IconKey.Error, false),
	
	WARNING(IconKey.Warning, true);
	
	private final Image icon;
	
	/*
	 * Whether to enable the OK button if a user encounters
	 * this level of message
	 */
	private final boolean okEnabled;
	
	private MessageLevel(IconKey iconKey, boolean okEnabled) {
		
		// This fetch happens during enum initialization, so the registry must already be usable
		// then.
		this.icon = IconRegistry.getImage(iconKey);
		
		this.okEnabled = okEnabled;
	}
	
	public Image getMessageIcon() {
		return icon;
	}
	
	public boolean isOkEnabled() {
		return okEnabled;
	}
}
