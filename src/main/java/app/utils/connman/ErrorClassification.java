package app.utils.connman;

/**
 * The kind of a connection failure, as telemetry records it: a category (AUTH, TIMEOUT, SSL,
 * NETWORK, MONGO_COMMAND, UNKNOWN), the server's error code (0 when there is none) and the class
 * name of the root cause.
 */
public final class ErrorClassification {

	private final String category;
	private final int subcategory;
	private final String origin;

	public ErrorClassification(String category, int subcategory, String origin) {
		this.category = category;
		this.subcategory = subcategory;
		this.origin = origin;
	}

	public String getCategory() {
		return category;
	}

	public int getSubcategory() {
		return subcategory;
	}

	public String getOrigin() {
		return origin;
	}

	@Override
	public String toString() {
		// The parts are joined with slashes: TIMEOUT, 0 and java.net.SocketTimeoutException give
		// "TIMEOUT/0/java.net.SocketTimeoutException". A null part prints as "null".
		return category + "/" + subcategory + "/" + origin;
	}
}
