package app.eldanex.gui;

import t3.utils.actions.MenuAction;

/**
 * A menu item to create: its label, the action whose shortcut it shows (may be null), whether it
 * starts enabled and what it runs.
 */
public record ConfiguredMenuItem(String text, MenuAction menuAction, boolean isEnabled, Runnable onSelect) {
}
