package t3.eldanex.gui.chatGPT.context;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.chatGPT.client.ChatCallback;
import t3.eldanex.gui.chatGPT.model.RequestToken;

/**
 * Receives one streamed answer: partial text goes to the streaming buffer; the complete text or
 * the error ends the request in the transcript, unless a newer action made the request stale.
 */
final class ResponseCallback implements ChatCallback {

	private static final String EMPTY_RESPONSE = "The AI service returned an empty response. Please try again.";

	private final GlobalAiConversation owner;
	private final StreamingTextBuffer handle;
	private final RequestToken token;

	ResponseCallback(GlobalAiConversation owner, StreamingTextBuffer handle, RequestToken token) {
		this.owner = owner;
		this.handle = handle;
		this.token = token;
	}

	@Override
	public void onPartialText(String text) {
		handle.append(text);
	}

	@Override
	public void onCompleteText(String text) {
		handle.markFinished();
		// A complete answer ends the stream like a failure without exception: its text becomes the
		// assistant's bubble and the controls are released.
		String answer = StringUtils.isBlank(text) ? EMPTY_RESPONSE : text;
		owner.handleFailure(new ErrorDetails(answer, null, null, token));
	}

	@Override
	public void onError(Throwable error) {
		handle.markFinished();
		Exception exception = error instanceof Exception e ? e : new RuntimeException(error);
		owner.handleFailure(new ErrorDetails(null, owner.describeError(error), exception, token));
	}
}
