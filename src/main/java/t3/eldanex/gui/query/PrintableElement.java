package t3.eldanex.gui.query;

/**
 * A piece of script text that prints itself through an {@link IndentedWriter}.
 */
@FunctionalInterface
public interface PrintableElement {

	void print(IndentedWriter writer);

	/** Prints the text as it is. */
	static PrintableElement fromText(String text) {
		return writer -> writer.append(text);
	}
}
