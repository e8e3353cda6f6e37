/*
 * Holds the icon size and show-icons flag shared across the GUI, and derives the icon row height
 * from them. The two single setters save each change and refuse to pair NO_ICONS with hidden
 * icons. setIconSettings sets both fields with no check and saves nothing.
 */
package app.eldanex.gui;

import t3.utils.settings.AiSettingsChecker;

public class IconSettings
{
	static IconSize iconSize = IconSize.LARGE_ICONS;
	static boolean showIcons = true;
	private static final int ICON_ROW_PADDING_SHOWN = 37;
	private static final int ICON_ROW_PADDING_HIDDEN = 17;

	/**
	 * The height is the size plus a padding: a size of 32 gives 69 when icons are shown and 49
	 * when they are hidden.
	 */
	static int getIconRowHeight() {
		return iconSize.getSize() + (showIcons ? ICON_ROW_PADDING_SHOWN : ICON_ROW_PADDING_HIDDEN);
	}

	public static boolean isShowIcons() {
		return showIcons;
	}

	public static boolean isNoIcons() {
		return iconSize == IconSize.NO_ICONS;
	}

	static boolean isIconsHidden() {
		return !showIcons;
	}

	static void setIconSettings(IconSize size, boolean showIc) {
		iconSize = size;
		showIcons = showIc;
	}

	static void setIconSize(IconSize size) {
		// While icons are hidden, a change to NO_ICONS is ignored and nothing is
		// saved.
		if (size == IconSize.NO_ICONS && IconSettings.isIconsHidden()) {
			return;
		}
		IconSettings.iconSize = size;
		AiSettingsChecker.getInstance().setIconSize(size.getSize());
		AiSettingsChecker.getInstance().save();
	}

	static void setShowIcons(boolean showIc) {
		if (!showIc && IconSettings.isNoIcons()) {
			// turning this off while there are no icons - prevented
			return;
		}
		IconSettings.showIcons = showIc;
		AiSettingsChecker.getInstance().setShowIcons(showIc);
		AiSettingsChecker.getInstance().save();
	}
}
