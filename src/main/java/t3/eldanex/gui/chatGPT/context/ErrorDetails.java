package t3.eldanex.gui.chatGPT.context;

import t3.eldanex.gui.chatGPT.model.RequestToken;

/**
 * The outcome of a failed request, tagged with the token of the request it belongs to: either an
 * exception with the message to show for it, or only a text to render as the answer.
 */
record ErrorDetails(String text, String message, Exception exception, RequestToken token) {

	/**
	 * handleFailure uses this to choose between reporting with a dialog and only rendering the
	 * text.
	 */
	boolean hasException() {
		return exception != null;
	}
}
