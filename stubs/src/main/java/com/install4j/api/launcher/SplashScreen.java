// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls.
package com.install4j.api.launcher;

/** The launcher's splash screen. Without an install4j launcher there is no splash screen to talk to. */
public final class SplashScreen {

	/** Thrown when the splash screen of the launcher cannot be reached. */
	public static class ConnectionException extends Exception {
		public ConnectionException(String message) {
			super(message);
		}
	}

	private SplashScreen() {
	}

	public static void hide() throws ConnectionException {
		throw new ConnectionException("Not started by an install4j launcher");
	}
}
