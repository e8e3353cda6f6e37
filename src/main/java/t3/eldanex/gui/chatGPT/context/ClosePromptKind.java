/*
 * Kinds of prompt that may be shown when closing, including none at all.
 */
package t3.eldanex.gui.chatGPT.context;

enum ClosePromptKind {
	NONE,
	COLLECTION_UNSAVED_CHANGES,
	SCRIPTABLE_SAVE_PROMPT
}
