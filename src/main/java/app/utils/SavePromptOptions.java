package app.utils;

/**
 * What the "save unsaved changes?" prompts of closing tabs share: the prompt's title, how many
 * tabs are being closed, and the user's answers so far.
 */
public class SavePromptOptions {

	/** The prompt's title; null for the default. */
	public String title;
	/** The number of tabs being closed. */
	public int count = 1;
	/** True when several tabs are closed at once. */
	public boolean multiple;
	/** Set when the user cancels: the closing stops. */
	public boolean cancelled;
	/** Set when the user discards all changes: later tabs close without a prompt. */
	public boolean discardAll;
	/** The answer of a prompt that asks whether to go on. */
	public boolean proceed;
}
