/*
 * Names three treatments of prompt text during an edit; the enum carries no data or behaviour.
 */
package t3.eldanex.gui.chatGPT.context;

enum PromptEditAction {
	RESET_PLACEHOLDER,
	CLEAR_ACTIVE_TEXT,
	KEEP_AS_IS
}
