package t3.eldanex.gui.chatGPT.context;

import java.util.List;
import java.util.Map;

import t3.eldanex.gui.chatGPT.model.ChatMessage;

/** The open conversation's state as captured for saving: question, messages, attachments, working tab, schema context, lock. */
record CaptureContext(String question, List<ChatMessage> conversations, List selections, ContextItem activeTab,
		Map promptDataInfo, boolean lockContextEnabled) {
}
