package app.support.tools;

import java.util.Objects;

import app.utils.Marker;

/**
 * One request a check made across a boundary and the reply it got, as shown in the support report.
 */
public final class Evidence {

	private final Kind kind;
	private final String request;
	private final String reply;
	private final boolean truncated;

	/**
	 * @param kind the boundary crossed.
	 * @param request what was asked, one line.
	 * @param reply what came back, possibly several lines; null when nothing came back.
	 * @param truncated whether the reply was cut before it reached the check.
	 */
	public Evidence(Kind kind, String request, String reply, boolean truncated) {
		// Only the kind is required; the request and the reply may be null.
		this.kind = Objects.requireNonNull(kind, "kind");
		this.request = request;
		this.reply = reply;
		this.truncated = truncated;
	}

	/**
	 * @param result a finished OS command.
	 * @return the command and its output as evidence.
	 */
	public static Evidence of(OsCommandResult result) {
		// The arguments are joined with single spaces and no quoting, so an argument that holds a
		// space looks like two.
		return new Evidence(Kind.OS_COMMAND, String.join(" ", result.getCommand()),
				result.describe(), result.isTruncated());
	}

	public Kind getKind() {
		return kind;
	}

	public String getRequest() {
		return request;
	}

	public String getReply() {
		return reply;
	}

	public boolean isTruncated() {
		return truncated;
	}

	/**
	 * The boundary a piece of evidence crossed.
	 */
	public enum Kind implements Marker {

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
}
