package t3.utils.gui.panels;

/**
 * The outcome of opening the preferences dialog on the requested shell, for deciding whether to
 * try the main shell.
 */
record ReopenState(boolean requestedOpened, boolean sameShell, boolean mainAlive) {
}
