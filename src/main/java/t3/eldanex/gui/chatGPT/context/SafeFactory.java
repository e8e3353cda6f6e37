package t3.eldanex.gui.chatGPT.context;

import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.model.ChatMessage;

/** Reads saved chat messages, skipping any that cannot be read. */
final class SafeFactory {

	private SafeFactory() {
	}

	static ChatMessage createSafely(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		try {
			return ChatMessage.fromMap(map);
		} catch (Exception e) {
			Logger.warn(e, "Skipping unreadable AI Helper message");
			return null;
		}
	}
}
