package t3.eldanex.gui.chatGPT.context;

/** What applying generated code does with the attached tab. */
enum MismatchResolution {
	OPEN_NEW_TAB,
	APPLY_IN_PLACE,
	PROMPT_MISMATCH
}
