package eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import t3.utils.gui.theming.Theme;

/**
 * Theme colours of the chat and support panels' bars.
 */
public final class ChatColors {

	/** The line under a bar. */
	public static final Color borderColor = Theme.getColor("smooth-border", new Color(218, 218, 218));

	private ChatColors() {
	}

	/** The bar's background, read from the current theme on each call. */
	public static Color background() {
		// Looked up on each call so a theme change shows, while borderColor is fixed when the
		// class loads.
		return Theme.getColor("tertiary-background", new Color(240, 240, 240));
	}
}
