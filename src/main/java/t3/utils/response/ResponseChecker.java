package t3.utils.response;

import org.bson.Document;

/**
 * Reads the outcome of a server command's reply.
 */
public final class ResponseChecker {

	private ResponseChecker() {
	}

	/** Whether the reply reports success: its "ok" field is 1 (of any number type, or true). */
	public static boolean isOk(Document response) {
		// A missing reply counts as failure.
		if (response == null) {
			return false;
		}
		Object ok = response.get("ok");
		if (ok instanceof Number number) {
			// 1, 1L and 1.0 all count as success. 0, 2 or the text "1" do not.
			return number.doubleValue() == 1.0;
		}
		return Boolean.TRUE.equals(ok);
	}
}
