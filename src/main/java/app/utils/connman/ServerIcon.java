package app.utils.connman;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * The server icon of the connecting dialogs: locked for a read-only connection.
 */
final class ServerIcon {

	private ServerIcon() {
	}

	/**
	 * Same as getImage(readOnly).
	 */
	static Image create(boolean readOnly) {
		return getImage(readOnly);
	}

	static Image getImage(boolean readOnly) {
		// ServerLock for a read-only connection, otherwise Server.
		return IconRegistry.getImage(readOnly ? IconKey.ServerLock : IconKey.Server);
	}
}
