package t3.eldanex.gui.chatGPT.context;

import java.util.function.Supplier;

/** What the key handling of the global AI Helper works on. */
record ChatWindowHost(AttachedTabSelection selection, SchemaScanner schemas, AiHelpSection sidebar,
		Supplier<MentionPopupController> mentionPopup, Runnable resetPlaceholder, Runnable onChanged,
		Runnable resetConversation) {
}
