package t3.eldanex.gui.chatGPT.context;

/**
 * An "@" mention being typed: where it starts, the offset given as its end, and the query typed
 * after the "@" up to the caret.
 */
record MentionToken(int start, int end, String query) {
}
