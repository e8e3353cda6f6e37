package t3.utils.text;

import com.google.common.escape.CharEscaper;
import com.google.common.escape.Escaper;

/**
 * Escapers for text put into JSON, JavaScript string literals and one-line labels.
 */
public final class Escapers {

	/**
	 * Escapes a JSON string body: quote, backslash and control characters.
	 */
	public static final Escaper JSON_ESCAPER = new LiteralEscaper(false);

	/**
	 * Escapes a JavaScript string body for either quote style.
	 */
	public static final Escaper JAVASCRIPT = new LiteralEscaper(true);

	/**
	 * Makes a name or value fit one line of a label: line breaks, tabs and other control
	 * characters are shown as escapes, everything else stays.
	 */
	public static final Escaper escaper = new ControlEscaper();

	/**
	 * Escapes names typed by the user in the same way as labels, so a name stays one line.
	 */
	public static final Escaper NAME_ESCAPER = escaper;

	private Escapers() {
	}

	private static String control(char c) {
		switch (c) {
			case '\n': return "\\n";
			case '\r': return "\\r";
			case '\t': return "\\t";
			case '\b': return "\\b";
			case '\f': return "\\f";
			default: return String.format("\\u%04x", (int) c);
		}
	}

	private static final class LiteralEscaper extends CharEscaper {
		private final boolean singleQuote;

		LiteralEscaper(boolean singleQuote) {
			this.singleQuote = singleQuote;
		}

		@Override
		protected char[] escape(char c) {
			// The single quote is escaped only for JAVASCRIPT, because JSON has no \' escape.
			if (c == '"' || c == '\\' || (singleQuote && c == '\'')) {
				return new char[] { '\\', c };
			}
			// U+2028 and U+2029 end a line in JavaScript source.
			if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
				return control(c).toCharArray();
			}
			// Null tells CharEscaper to keep the character unchanged.
			return null;
		}
	}

	private static final class ControlEscaper extends CharEscaper {
		@Override
		protected char[] escape(char c) {
			// Only C0 controls and DEL are replaced; quotes, backslashes, U+2028 and U+2029 stay
			// as they are.
			return c < 0x20 || c == 0x7f ? control(c).toCharArray() : null;
		}
	}
}
