package t3.utils.document;

/**
 * Node extension that supplies the text shown for a value in place of its formatted value, for
 * example a byte count shown as "1.2 MB".
 */
@FunctionalInterface
public interface ClipboardField {
	String getText();
}
