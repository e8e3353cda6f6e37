package t3.utils.conversion;

/**
 * Shell JSON text could not be read. Carries the offset of the error in the text and its line
 * and column, both counted from 1; they are 0 when the reader reported no position.
 */
public class ConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int position;
	private final int line;
	private final int column;

	public ConversionException(String message, int position) {
		// Line and column 0 mean that no position is known.
		this(message, position, 0, 0);
	}

	public ConversionException(String message, int position, int line, int column) {
		super(message);
		this.position = position;
		this.line = line;
		this.column = column;
	}

	/**
	 * An error at the given offset of text, with its line and column worked out.
	 */
	public static ConversionException at(String message, String text, int position) {
		if (position < 0 || text == null) {
			// A negative offset is stored as 0, with no line or column.
			return new ConversionException(message, Math.max(position, 0));
		}
		int line = 1;
		int lineStart = 0;
		for (int i = 0; i < Math.min(position, text.length()); i++) {
			if (text.charAt(i) == '\n') {
				line++;
				lineStart = i + 1;
			}
		}
		return new ConversionException(message, position, line, position - lineStart + 1);
	}

	public int getPosition() {
		return position;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
