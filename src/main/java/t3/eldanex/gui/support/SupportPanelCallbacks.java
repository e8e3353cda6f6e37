package t3.eldanex.gui.support;

/**
 * What the support panel asks its host to do: close it, react to it being docked back, and react
 * to it being popped out into its own window.
 */
public record SupportPanelCallbacks(Runnable closeAction, Runnable dockedAction, Runnable poppedOutAction) {
}
