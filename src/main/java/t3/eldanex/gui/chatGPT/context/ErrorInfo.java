package t3.eldanex.gui.chatGPT.context;

/**
 * A classified AI request failure: its category (AUTH, RATE_LIMIT, SSL, TIMEOUT, NETWORK, CONFIG,
 * ...), the HTTP status when one was reported (0 otherwise) and the exception class name.
 */
record ErrorInfo(String category, int type, String detail) {
}
