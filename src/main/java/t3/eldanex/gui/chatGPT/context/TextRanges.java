package t3.eldanex.gui.chatGPT.context;

/** Edited text and where the caret goes in it. */
record TextRanges(String text, int caret) {
}
