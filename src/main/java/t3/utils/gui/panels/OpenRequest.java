package t3.utils.gui.panels;

/**
 * What is known when the preferences dialog is asked to open: whether there is a dialog, whether
 * it is still open, and whether the shell to open on is alive.
 */
record OpenRequest(boolean hasDialog, boolean isDialogOpen, boolean isShellAlive) {
}
