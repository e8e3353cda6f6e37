package t3.eldanex.gui.chatGPT.model;

import com.anthropic.models.messages.MessageParam;
import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestSystemMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One question to the AI helper: the system prompt that sets its role (optional) and the user's
 * message, with the message lists each provider's client sends.
 */
public class ChatRequest {

	private String systemPrompt;
	private String userMessage;

	/**
	 * Each setter returns this for chaining. systemPrompt, withQuestion and userPrompt are
	 * aliases.
	 */
	public ChatRequest withSystemPrompt(String systemPrompt) {
		this.systemPrompt = systemPrompt;
		return this;
	}

	public ChatRequest systemPrompt(String systemPrompt) {
		return withSystemPrompt(systemPrompt);
	}

	public ChatRequest withUserMessage(String userMessage) {
		this.userMessage = userMessage;
		return this;
	}

	public ChatRequest withQuestion(String question) {
		return withUserMessage(question);
	}

	public ChatRequest userPrompt(String prompt) {
		return withUserMessage(prompt);
	}

	public String getSystemPrompt() {
		return systemPrompt;
	}

	public String getUserMessage() {
		return userMessage;
	}

	/** The role set by the system prompt, or null when the request has none. */
	public Preset getPreset() {
		// A blank system prompt counts as none, so it is never sent.
		return systemPrompt == null || systemPrompt.isBlank() ? null : new Preset(systemPrompt);
	}

	/** The system prompt (if any) and the user message, for the OpenAI and Azure chat API. */
	public List<ChatRequestMessage> getOpenAiMessages() {
		List<ChatRequestMessage> messages = new ArrayList<>();
		if (getPreset() != null) {
			messages.add(new ChatRequestSystemMessage(systemPrompt));
		}
		// A null user message is sent as empty text.
		messages.add(new ChatRequestUserMessage(userMessage != null ? userMessage : ""));
		return messages;
	}

	/**
	 * The user message for the Anthropic messages API, which has no system role in its message
	 * list: the system prompt goes first in the same message.
	 */
	public List<MessageParam> getAnthropicMessages() {
		String text = userMessage != null ? userMessage : "";
		if (getPreset() != null) {
			// For example, system prompt "Be brief" and question "Hi" give "Be brief\n\nHi".
			text = systemPrompt + "\n\n" + text;
		}
		// The result is always exactly one user message.
		return List.of(MessageParam.builder().role(MessageParam.Role.USER).content(text).build());
	}

	/** A system prompt that sets the assistant's role. */
	public record Preset(String systemMessage) {
		public String getSystemMessage() {
			return systemMessage;
		}
	}
}
