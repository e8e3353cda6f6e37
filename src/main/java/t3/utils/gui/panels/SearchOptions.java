package t3.utils.gui.panels;

/**
 * Why a settings panel cannot be saved: the page, the message to show and how to lead the user to
 * the field at fault.
 */
public record SearchOptions(String page, String message, Runnable focusAction) {
}
