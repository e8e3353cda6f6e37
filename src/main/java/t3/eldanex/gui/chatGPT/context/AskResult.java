package t3.eldanex.gui.chatGPT.context;

import t3.eldanex.gui.chatGPT.model.RequestToken;

/** The answer to one question of the per-tab AI Helper, or its error, and the request it belongs to. */
record AskResult(String response, String error, RequestToken token) {

	String getResponse() {
		return response;
	}

	String getError() {
		return error;
	}

	RequestToken getToken() {
		return token;
	}

	boolean hasError() {
		// Both null and an empty string count as no error.
		return error != null && !error.isEmpty();
	}
}
