package t3.eldanex.gui.chatGPT.context;

/**
 * Applies mention deletion transformations on text snapshots.
 */
final class TextDeletion
{
	// Prevents instances of this class.
	private TextDeletion()
	{
	}

	/** Deletes one mention range and normalizes duplicate whitespace boundaries. */
	static EditResult deleteRange(String text, MentionToken mention)
	{
		if (text == null || mention == null)
		{
			return new EditResult(text == null ? "" : text, 0);
		}
		// Both ends are clamped into the text, so a stale mention range past the end deletes only
		// what exists instead of throwing.
		int start = Math.max(0, Math.min(mention.start(), text.length()));
		int end = Math.max(start, Math.min(mention.end(), text.length()));
		String updated = text.substring(0, start) + text.substring(end);
		int cursor = start;
		// Removing a mention between two spaces would leave a double space; one is dropped and the
		// cursor moves back with it. Example: "a @x b" with the mention at 2..4 gives "a b" and
		// cursor 1.
		if (isBetweenWhitespace(updated, start))
		{
			updated = updated.substring(0, start) + updated.substring(start + 1);
			cursor = Math.max(0, cursor - 1);
		}
		return new EditResult(updated, Math.max(0, Math.min(cursor, updated.length())));
	}

	// Returns true when the characters before and at the index are both whitespace.
	private static boolean isBetweenWhitespace(String text, int index)
	{
		// An index at either end has no character on one side, so no whitespace pair can exist
		// there.
		if (index <= 0 || index >= text.length())
		{
			return false;
		}
		return Character.isWhitespace(text.charAt(index - 1)) && Character.isWhitespace(text.charAt(index));
	}
}
