package app.utils.connman;

/**
 * Why a connection is opened: from the connection manager, by a quick-connect shortcut, or for
 * the resources (saved queries, scripts) kept on it.
 */
public enum ConnectionMode {
	CONNECT,
	QUICK_CONNECT,
	MY_RESOURCES
}
