/*
 * Key for a settings node, giving its category name and display text.
 */
package t3.utils.gui.preferences.model;

public interface NodeKey {

    String getCategoryName();

    String getDisplayString();
}
