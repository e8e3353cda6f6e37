package t3.eldanex.gui.chatGPT.context;

import java.util.List;
import java.util.Objects;

import t3.eldanex.gui.chatGPT.model.ChatMessage;

/**
 * Coordinates the global AI Helper's input and transcript with its conversation: sending, stopping,
 * starting over, and keeping the chat service on the chat memory of the current conversation.
 */
final class ToolbarCoordinator {

	private final ComposeDependencies dependencies;
	/** The conversation; package-visible for tests, which send behind the licence check. */
	final GlobalAiConversation conversation;
	/** The conversation key the chat service was created for. */
	private String serviceKey;

	ToolbarCoordinator(ComposeDependencies dependencies) {
		this(dependencies, new GlobalAiConversation(dependencies));
	}

	ToolbarCoordinator(ComposeDependencies dependencies, GlobalAiConversation conversation) {
		this.dependencies = dependencies;
		this.conversation = conversation;
		// The chat service is started by the first layout refresh, once the composite is complete.
		dependencies.inputPanel().onSubmit = this::send;
	}

	/**
	 * The key is recorded so that ensureService treats the service as belonging to this
	 * conversation.
	 */
	private void startService() {
		serviceKey = dependencies.keySupplier().get();
		conversation.startService();
	}

	/** Recreates the chat service when the current conversation is another one than its own. */
	private void ensureService() {
		// Keys are compared, so switching conversations restarts the service on the next send,
		// layout refresh or history load.
		if (!Objects.equals(serviceKey, dependencies.keySupplier().get())) {
			startService();
		}
	}

	void send() {
		// The service must match the current conversation before the question goes out.
		ensureService();
		conversation.askGlobalQuestion();
	}

	boolean canSend() {
		// Sending needs a ready service and no answer in progress.
		return conversation.isServiceReady() && !conversation.isActive();
	}

	boolean isStreaming() {
		return conversation.isActive();
	}

	void cancelStreaming() {
		conversation.cancelGeneration();
	}

	/** Clears the current conversation and starts its service afresh. */
	void resetConversation() {
		conversation.clearConversation();
		// The service is marked as belonging to the current key, so the next ensureService does
		// not restart it.
		serviceKey = dependencies.keySupplier().get();
	}

	/** A new conversation became current. */
	void onNewConversation() {
		resetConversation();
	}

	/** The provider settings changed: the service is created again with them. */
	void refreshSettings() {
		// This restarts unconditionally, even for the same conversation, so the new settings take
		// effect.
		startService();
		conversation.refreshTranscript();
	}

	void refreshLayout() {
		ensureService();
		conversation.refreshTranscript();
	}

	void refreshToolbar() {
		dependencies.inputPanel().refreshControls();
	}

	/** The restored messages of the current conversation become the service's chat history. */
	void setMessages(List<ChatMessage> messages) {
		// The service is made current before the history is loaded into it.
		ensureService();
		conversation.loadHistory(messages);
	}
}
