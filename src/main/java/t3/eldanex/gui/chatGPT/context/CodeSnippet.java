package t3.eldanex.gui.chatGPT.context;

/**
 * A code snippet's text.
 *
 * @param value the snippet text
 */
record CodeSnippet(String value) {
}
