/*
 * Two values choosing whether a result is logged or skipped.
 */
package t3.eldanex.gui.chatGPT.context;

enum ResultAction {
    LOG_RESULT,
    SKIP_RESULT
}
