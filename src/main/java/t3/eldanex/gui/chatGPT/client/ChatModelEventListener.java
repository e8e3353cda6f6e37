package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.model.chat.listener.ChatModelErrorContext;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;

import org.pmw.tinylog.Logger;

/**
 * Watches the assistant's model traffic: logs each request and response, and reports the tool
 * calls the model asks for to the assistant's tool call listener.
 */
final class ChatModelEventListener implements ChatModelListener {

	private final AiAssistant assistant;

	ChatModelEventListener(AiAssistant assistant) {
		this.assistant = assistant;
	}

	@Override
	public void onRequest(ChatModelRequestContext requestContext) {
		// Only the request's messages are logged, not its other parameters.
		AiAssistant.logTraffic("request: " + requestContext.chatRequest().messages());
	}

	@Override
	public void onResponse(ChatModelResponseContext responseContext) {
		AiAssistant.logTraffic("response: " + responseContext.chatResponse().aiMessage());
		// Every response is passed on; picking out the tool calls is left to the assistant.
		assistant.notifyToolCalls(responseContext);
	}

	@Override
	public void onError(ChatModelErrorContext errorContext) {
		// Errors are only logged. The tool call listener hears nothing of them.
		Logger.warn(errorContext.error(), "AI Helper: model request failed");
	}
}
