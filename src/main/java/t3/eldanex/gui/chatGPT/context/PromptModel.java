package t3.eldanex.gui.chatGPT.context;

/**
 * The actions behind the global AI Helper's input row: start over, stop the answer being
 * generated, note an edit of the prompt, and review the prompt that would be sent.
 */
record PromptModel(Runnable onReset, Runnable onCancel, Runnable onChange, Runnable onReview) {
}
