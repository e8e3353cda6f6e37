package app.eldanex.gui;

/**
 * What the AI helper menu item is labelled after: whether the global helper is on, whether its
 * pane is open, and whether the active tab shows a helper of its own.
 */
record AiHelperState(boolean isEnabled, boolean isOpen, boolean hasActiveTab) {
}
