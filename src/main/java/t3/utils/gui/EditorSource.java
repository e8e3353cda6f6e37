package t3.utils.gui;

/**
 * A source of editor text.
 */
public interface EditorSource {

	String getText();

	boolean isReadOnly();
}
