package app.utils.docsview;

/**
 * Text to put on the clipboard.
 */
record ClipboardText(String value) {
}
