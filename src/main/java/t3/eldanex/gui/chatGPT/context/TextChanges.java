package t3.eldanex.gui.chatGPT.context;

import org.apache.commons.lang3.StringUtils;

/**
 * Detects meaningful text replacement between two non-empty values.
 */
final class TextChanges
{
	// Prevents instances of this class.
	private TextChanges()
	{
	}

	/** Returns true when both values are non-blank and differ. */
	static boolean isChanged(String firstValue, String secondValue)
	{
		// A blank value on either side counts as no change, so clearing a field or filling an
		// empty one returns false.
		return StringUtils.isNotBlank(firstValue)
			&& StringUtils.isNotBlank(secondValue)
			&& !StringUtils.equals(firstValue, secondValue);
	}
}
