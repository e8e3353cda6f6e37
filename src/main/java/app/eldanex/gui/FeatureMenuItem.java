package app.eldanex.gui;

import app.utils.Feature;
import t3.utils.actions.MenuAction;
import t3.utils.gui.icons.IconKey;

/**
 * A menu item that exists only where its licensed feature is available.
 */
public record FeatureMenuItem(Feature feature, IconKey icon, String text, MenuAction menuAction, Runnable onSelect) {
}
