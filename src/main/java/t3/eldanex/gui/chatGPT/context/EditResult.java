package t3.eldanex.gui.chatGPT.context;

/** Text after an edit and the caret position in it. */
record EditResult(String text, int cursor) {
}
