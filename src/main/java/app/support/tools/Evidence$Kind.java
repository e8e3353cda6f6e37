package app.support.tools;

import app.utils.Marker;

/**
 * The boundary a piece of evidence crossed.
 */
public enum Evidence$Kind implements Marker {

	/** A Java API call. */
	JAVA_API,

	/** An operating system command. */
	OS_COMMAND,

	/** A file. */
	FILE,

	/** A value read from a setting. */
	SETTING,

	/** An HTTP request and its reply. */
	HTTP,

	/** DNS resolution. */
	DNS,

	/** A TCP connection. */
	TCP,

	/** A TLS handshake. */
	TLS,

	/** A user interface interaction. */
	UI
}
