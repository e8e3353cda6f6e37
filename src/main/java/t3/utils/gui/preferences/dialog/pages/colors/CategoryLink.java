package t3.utils.gui.preferences.dialog.pages.colors;

/**
 * A link from one colours page to another: the name shown and what following it does.
 */
public record CategoryLink(String name, Runnable action) {
}
