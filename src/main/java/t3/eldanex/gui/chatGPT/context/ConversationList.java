package t3.eldanex.gui.chatGPT.context;

import java.util.List;

/** The conversation tabs in recency order and the index of the selected one (-1 for none). */
record ConversationList(List<ConversationItem> items, int selectedIndex) {
}
