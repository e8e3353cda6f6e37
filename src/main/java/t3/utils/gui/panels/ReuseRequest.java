package t3.utils.gui.panels;

/**
 * Which shells are alive when the preferences dialog picks the shell to open on.
 */
record ReuseRequest(boolean requestedAlive, boolean mainAlive) {
}
