package t3.eldanex.gui.chatGPT.context;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.chatGPT.model.ChatRequest;

/** Whether a request of the per-tab AI Helper can be sent: it needs a question and a system prompt. */
final class RequestCheck {

	private final ChatRequest request;

	RequestCheck(ChatRequest request) {
		this.request = request;
	}

	ChatRequest getRequest() {
		return request;
	}

	boolean isAccepted() {
		return request != null && StringUtils.isNotBlank(request.getUserMessage())
				&& StringUtils.isNotBlank(request.getSystemPrompt());
	}
}
