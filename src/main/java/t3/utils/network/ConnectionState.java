package t3.utils.network;

import t3.utils.settings.ai.NetworkSettings;

/**
 * Whether the program may use the network for online services such as the AI helper.
 */
public final class ConnectionState {

	private ConnectionState() {
	}

	/** True while the user has switched the program to offline mode. */
	public static boolean isOffline() {
		// Asked anew on each call; nothing is cached here.
		return NetworkSettings.getInstance().isOffline();
	}
}
