package t3.utils.document;

/**
 * Node extension that supplies the text of a value, shown and copied in place of its JSON, for
 * example a byte count shown as "1.2 MB".
 */
@FunctionalInterface
public interface DisplayTextSource {
	String getText();
}
