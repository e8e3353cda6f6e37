package eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import t3.utils.gui.theming.Theme;

/**
 * Background colours of the sections of the chat and support panels.
 */
public final class PanelStyle {

	/** A section inside a panel, set off from the panel's own background. */
	public static final Color SECTION = Theme.getColor("tertiary-background", new Color(240, 240, 240));

	/**
	 * Never instantiated; SECTION is read from the theme once, when the class loads.
	 */
	private PanelStyle() {
	}
}
