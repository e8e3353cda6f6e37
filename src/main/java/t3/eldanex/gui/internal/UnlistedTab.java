package t3.eldanex.gui.internal;

/**
 * Implemented by tabs that are kept out of the AI helper's list of open tabs.
 */
public interface UnlistedTab {
}
