/*
 * Holds one transcript entry: its text, never null because null is stored as an empty string, and
 * a fixed author flag. toMap and fromMap use the same two keys, so a message can round-trip
 * through a plain map.
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message of a conversation: its text and whether the user wrote it.
 */
public class ChatMessage {

	static final String KEY_TEXT = "text";
	static final String KEY_USER = "isUser";

	private String text;
	private final boolean user;

	public ChatMessage(String text, boolean user) {
		this.text = text != null ? text : "";
		this.user = user;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text != null ? text : "";
	}

	public boolean isUser() {
		return user;
	}

	/** The label above the message in the transcript. */
	public String getHeaderText() {
		return user ? "You" : "AI Helper";
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(KEY_TEXT, text);
		map.put(KEY_USER, user);
		return map;
	}

	public static ChatMessage fromMap(Map<String, Object> map) {
		Object text = map.get(KEY_TEXT);
		// A missing or non-Boolean isUser value reads as false, so such a message loads as the AI
		// Helper's. A missing text becomes an empty string.
		return new ChatMessage(text != null ? text.toString() : "", Boolean.TRUE.equals(map.get(KEY_USER)));
	}

	@Override
	public String toString() {
		return getHeaderText() + ": " + text;
	}
}
