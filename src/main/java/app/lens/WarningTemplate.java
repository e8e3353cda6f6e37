package app.lens;

import java.util.ArrayList;
import java.util.List;

/**
 * The paragraph that lists the settings the remote server does not apply, headed by a sentence
 * about the request; with several units it says how many units the settings come from.
 */
final class WarningTemplate {

	private final String unitKind;
	private final String header;

	/**
	 * @param unitKind what one unit of the request is called, e.g. "export unit"
	 * @param header   the sentence that introduces the list of settings
	 */
	WarningTemplate(String unitKind, String header) {
		this.unitKind = unitKind;
		this.header = header;
	}

	/**
	 * The paragraphs to show: one that lists the notes, or none when there are no notes. The list
	 * can be added to.
	 *
	 * @param unitCount how many units the request has
	 * @param notes     the settings that are not applied
	 */
	List<String> startWarnings(int unitCount, List<String> notes) {
		List<String> paragraphs = new ArrayList<>();
		// Null or empty notes give an empty list, never a header without items.
		if (notes == null || notes.isEmpty()) {
			return paragraphs;
		}
		StringBuilder paragraph = new StringBuilder(header);
		// A count of one or less leaves the unit count out.
		if (unitCount > 1) {
			// Example: 3 with "export unit" appends " (in the 3 export units)".
			paragraph.append(" (in the ").append(unitCount).append(' ').append(unitKind).append("s)");
		}
		for (String note : notes) {
			// Each note goes on its own line as a dash item under the header.
			paragraph.append("\n- ").append(note);
		}
		paragraphs.add(paragraph.toString());
		return paragraphs;
	}

	/** The paragraphs as one text, separated by blank lines. */
	static String join(List<String> paragraphs) {
		return String.join("\n\n", paragraphs);
	}
}
