package t3.eldanex.gui.chatGPT.context;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import t3.eldanex.gui.chatGPT.model.ChatMessage;

/**
 * The parts of the global AI Helper whose state is captured and restored with the session: the
 * question being typed, the transcript, the attached context, the scanned schemas, the context
 * lock and the conversations, each seen through the few operations the state manager uses.
 */
final class SessionHost {

	/** The question typed but not sent. */
	interface QuestionInput {
		String getText();

		void setText(String text);

		void reset();
	}

	/** The messages shown. */
	interface ConversationView {
		List<ChatMessage> getConversations();

		void setConversations(List<ChatMessage> messages);
	}

	/** The attached tabs and collections and the working tab. */
	interface ContextSelection {
		List<ContextItem> getSelections();

		Optional<ContextItem> getActiveTab();

		void setSelections(List<ContextItem> selections, ContextItem activeTab);

		void selectActiveTab();
	}

	/** The scanned schemas sent with the prompt. */
	interface PromptData {
		Map getPromptDataInfo();

		void setPromptDataInfo(Map info);
	}

	/** Whether the context is locked to the working tab. */
	interface LockToggle {
		boolean isLocked();

		void setLocked(Object locked);
	}

	/** The chat history of the conversation's service. */
	interface ConversationCache {
		void replaceConversations(List<ChatMessage> messages);
	}

	private final QuestionInput questionInput;
	private final ConversationView conversationView;
	private final ContextSelection contextSelection;
	private final PromptData promptData;
	private final LockToggle lockContextToggle;
	private final ConversationCache conversationCache;
	private final Supplier<String> sessionIdSupplier;
	private final Supplier<AiSessionState> sessionStateSupplier;
	private final Supplier<List<ConversationEntry>> historySupplier;
	private final BiConsumer<List<ConversationEntry>, String> onHistoryRestored;
	private final Consumer<String> sessionSelector;
	private final Runnable onSessionSelected;
	private final Consumer<Runnable> restoreScheduler;
	private final Runnable activeTabRestorer;
	private final Runnable onRestored;

	SessionHost(ChatInputPanel input, ChatTranscript transcript, AttachedTabSelection selection, SchemaScanner schemas,
			AiHelpSection sidebar, ToolbarCoordinator toolbar, Supplier<String> sessionIdSupplier,
			Supplier<AiSessionState> sessionStateSupplier, Supplier<List<ConversationEntry>> historySupplier,
			BiConsumer<List<ConversationEntry>, String> onHistoryRestored, Consumer<String> sessionSelector,
			Runnable onSessionSelected, Consumer<Runnable> restoreScheduler, Runnable activeTabRestorer,
			Runnable onRestored) {
		this.questionInput = new QuestionInput() {
			@Override
			public String getText() {
				return input.getText();
			}

			@Override
			public void setText(String text) {
				input.setRawText(text);
			}

			@Override
			public void reset() {
				input.resetDraft();
			}
		};
		this.conversationView = new ConversationView() {
			@Override
			public List<ChatMessage> getConversations() {
				return List.copyOf(transcript.getMessages());
			}

			@Override
			public void setConversations(List<ChatMessage> messages) {
				transcript.clearMessages();
				if (!messages.isEmpty()) {
					transcript.addMessages(messages);
				}
			}
		};
		this.contextSelection = new ContextSelection() {
			@Override
			public List<ContextItem> getSelections() {
				return selection.getTabs();
			}

			@Override
			public Optional<ContextItem> getActiveTab() {
				return selection.getSelectedTab();
			}

			@Override
			public void setSelections(List<ContextItem> selections, ContextItem activeTab) {
				selection.setTabsAndSelection(selections, activeTab);
			}

			@Override
			public void selectActiveTab() {
				selection.refresh();
			}
		};
		this.promptData = new PromptData() {
			@Override
			public Map getPromptDataInfo() {
				return schemas.snapshotMap();
			}

			@Override
			public void setPromptDataInfo(Map info) {
				schemas.clearSchemas();
				schemas.restore(info);
			}
		};
		this.lockContextToggle = sidebar == null ? null : new LockToggle() {
			@Override
			public boolean isLocked() {
				return sidebar.isLockEnabled();
			}

			@Override
			public void setLocked(Object locked) {
				sidebar.applyStateValue(locked);
			}
		};
		this.conversationCache = toolbar::setMessages;
		this.sessionIdSupplier = sessionIdSupplier;
		this.sessionStateSupplier = sessionStateSupplier;
		this.historySupplier = historySupplier;
		this.onHistoryRestored = onHistoryRestored;
		this.sessionSelector = sessionSelector;
		this.onSessionSelected = onSessionSelected;
		this.restoreScheduler = restoreScheduler;
		this.activeTabRestorer = activeTabRestorer;
		this.onRestored = onRestored;
	}

	QuestionInput questionInput() {
		return questionInput;
	}

	ConversationView conversationView() {
		return conversationView;
	}

	ContextSelection contextSelection() {
		return contextSelection;
	}

	PromptData promptData() {
		return promptData;
	}

	LockToggle lockContextToggle() {
		return lockContextToggle;
	}

	ConversationCache conversationCache() {
		return conversationCache;
	}

	Supplier<String> sessionIdSupplier() {
		return sessionIdSupplier;
	}

	Supplier<AiSessionState> sessionStateSupplier() {
		return sessionStateSupplier;
	}

	Supplier<List<ConversationEntry>> historySupplier() {
		return historySupplier;
	}

	BiConsumer<List<ConversationEntry>, String> onHistoryRestored() {
		return onHistoryRestored;
	}

	Consumer<String> sessionSelector() {
		return sessionSelector;
	}

	Runnable onSessionSelected() {
		return onSessionSelected;
	}

	Consumer<Runnable> restoreScheduler() {
		return restoreScheduler;
	}

	Runnable activeTabRestorer() {
		return activeTabRestorer;
	}

	Runnable onRestored() {
		return onRestored;
	}
}
