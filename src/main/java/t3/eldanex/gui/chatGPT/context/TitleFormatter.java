/*
 * Normalizes conversation titles: blank titles become the default, others are stripped, and long
 * ones are cut to 30 characters.
 */
package t3.eldanex.gui.chatGPT.context;

import org.apache.commons.lang3.StringUtils;

final class TitleFormatter {

	static final String DEFAULT_TITLE = "Untitled Conversation";
	static final int MAX_TITLE_LENGTH = 30;

	private TitleFormatter() {
	}

	static String orDefaultTitle(String title) {
		if (StringUtils.isBlank(title)) {
			return DEFAULT_TITLE;
		}

		return title.strip();
	}

	static String abbreviateTitle(String title) {
		return StringUtils.abbreviate(orDefaultTitle(title), MAX_TITLE_LENGTH);
	}

    static String previewTitle(String title) {
        var t = orDefaultTitle(title);

        if (DEFAULT_TITLE.equals(t)) {
            return t;
        }

        if (t.length() <= MAX_TITLE_LENGTH) {
            return t;
        }

        // Keeps all 30 characters before adding the ellipsis, so a 40-character title becomes 33
        // characters; abbreviateTitle yields 30 in total.
        return t.substring(0, MAX_TITLE_LENGTH) + "...";
    }
}
