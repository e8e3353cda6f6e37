package app.utils.connman;

/**
 * The texts of the connecting dialog for one connection, while it connects and after it failed.
 */
final class ConnectionMessages {

	private final String name;

	ConnectionMessages(String name) {
		// A null name is treated like an empty one, so every text falls back to the wording
		// without a name.
		this.name = name == null ? "" : name;
	}

	String getConnectingTitle() {
		return name.isEmpty() ? "Connecting" : "Connecting to " + name;
	}

	String getConnectingText() {
		return name.isEmpty() ? "Connecting..." : "Connecting to " + name + "...";
	}

	String getFailureTitle() {
		return "Connection failed";
	}

	String getFailureText() {
		return name.isEmpty() ? "The connection could not be opened." : "Could not connect to " + name + ".";
	}
}
