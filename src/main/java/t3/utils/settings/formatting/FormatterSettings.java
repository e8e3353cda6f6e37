package t3.utils.settings.formatting;

/**
 * How generated code (such as the shell script of an aggregation query) is laid out: the number of
 * spaces of one indentation level.
 */
public final class FormatterSettings {

	private static final FormatterSettings INSTANCE = new FormatterSettings();

	/**
	 * Volatile so a size set on one thread is seen by readers on others.
	 */
	private volatile int indentSize = 4;

	private FormatterSettings() {
	}

	public static FormatterSettings getInstance() {
		return INSTANCE;
	}

	public int getIndentSize() {
		return indentSize;
	}

	public void setIndentSize(int indentSize) {
		// Negative sizes become 0, e.g. -2 gives 0; there is no upper limit.
		this.indentSize = Math.max(0, indentSize);
	}
}
