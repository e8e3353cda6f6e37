package t3.utils.swt;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Helpers for JFace {@link StyledString}s and the {@link StyleRange}s they carry.
 */
public final class StyledStringUtils {

	/**
	 * One character, so a cut text counts the ellipsis as a single position.
	 */
	private static final String ELLIPSIS = "\u2026";

	private StyledStringUtils() {
	}

	public static boolean isEmpty(StyledString text) {
		return text == null || text.length() == 0;
	}

	/** Styles the part of the text that the range covers as the range says. */
	public static void applyStyle(StyledString text, StyleRange range) {
		// Clamped to the text. A range partly outside is cut; one wholly outside is skipped.
		// Example: start -2 and length 5 on 10 characters styles positions 0 to 2.
		int start = Math.max(0, range.start);
		int end = Math.min(text.length(), range.start + range.length);
		if (end > start) {
			text.setStyle(start, end - start, stylerOf(range));
		}
	}

	/** {@link #applyStyle} for each range. */
	public static void apply(StyledString text, StyleRange[] ranges) {
		if (ranges == null) {
			return;
		}
		for (StyleRange range : ranges) {
			applyStyle(text, range);
		}
	}

	/** Copies of the ranges. */
	public static StyleRange[] copy(StyleRange[] ranges) {
		if (ranges == null) {
			return new StyleRange[0];
		}
		StyleRange[] copies = new StyleRange[ranges.length];
		for (int i = 0; i < ranges.length; i++) {
			// Clones, so changing a copy leaves the original range untouched.
			copies[i] = (StyleRange) ranges[i].clone();
		}
		return copies;
	}

	/** The text cut to at most limit characters, the last one an ellipsis; styles are kept. */
	public static StyledString abbreviate(StyledString text, int limit) {
		// A short text, or a limit below 1, returns the same object, not a copy.
		if (text == null || text.length() <= limit || limit < 1) {
			return text;
		}
		// Example: "abcdef" with limit 4 gives "abc" plus the ellipsis, 4 characters. A range
		// covering the cut position also styles the ellipsis, and ranges past it are dropped by
		// applyStyle.
		StyledString result = new StyledString(text.getString().substring(0, limit - 1) + ELLIPSIS);
		apply(result, text.getStyleRanges());
		return result;
	}

	/**
	 * The text broken into lines of at most width characters: a line break replaces the space
	 * before a word that would pass the width; with breakWords a longer word is broken as well.
	 * Styles are kept.
	 */
	public static StyledString wrapText(StyledString text, int width, boolean breakWords) {
		// A null or empty text, or a width below 1, is returned unchanged.
		if (isEmpty(text) || width < 1) {
			return text;
		}
		String source = text.getString();
		StringBuilder out = new StringBuilder(source.length());
		// position in the output of each character of the source
		int[] target = new int[source.length()];
		int lineLength = 0;
		int i = 0;
		while (i < source.length()) {
			char c = source.charAt(i);
			if (c == '\n') {
				target[i] = out.length();
				out.append(c);
				lineLength = 0;
				i++;
				continue;
			}
			if (c == ' ') {
				// Scans to the end of the next word, so the space can be kept or broken before
				// that word is copied.
				int wordEnd = i + 1;
				while (wordEnd < source.length() && source.charAt(wordEnd) != ' ' && source.charAt(wordEnd) != '\n') {
					wordEnd++;
				}
				// The length of the word alone, without the space before it.
				int wordLength = wordEnd - i - 1;
				target[i] = out.length();
				// Example: a width of 10, a line of 7 and a word of 4 give 7 + 1 + 4 = 12, so the
				// space becomes a break. A line of 0 never breaks, so leading spaces stay.
				if (lineLength > 0 && lineLength + 1 + wordLength > width) {
					out.append('\n');
					lineLength = 0;
				} else {
					out.append(c);
					lineLength++;
				}
				i++;
				continue;
			}
			// Without breakWords, a word longer than the width stays on one over-long line. With
			// it, a break is put before the character that would pass the width.
			if (breakWords && lineLength >= width) {
				out.append('\n');
				lineLength = 0;
			}
			target[i] = out.length();
			out.append(c);
			lineLength++;
			i++;
		}

		StyledString result = new StyledString(out.toString());
		for (StyleRange range : text.getStyleRanges()) {
			// A zero-length range is skipped; its last character would sit before its start.
			if (range.length <= 0) {
				continue;
			}
			// The first and last characters are mapped, so breaks added inside the range fall
			// inside the moved range. Example: source range 0 to 5 with one break after position 3
			// becomes 0 to 6.
			int start = target[range.start];
			int end = target[range.start + range.length - 1] + 1;
			StyleRange moved = (StyleRange) range.clone();
			moved.start = start;
			moved.length = end - start;
			applyStyle(result, moved);
		}
		return result;
	}

	private static Styler stylerOf(StyleRange range) {
		return new Styler() {
			@Override
			public void applyStyles(TextStyle style) {
				// Only what the range sets is written. Other fields keep what the TextStyle
				// already held.
				if (range.font != null) {
					style.font = range.font;
				}
				if (range.foreground != null) {
					style.foreground = range.foreground;
				}
				if (range.background != null) {
					style.background = range.background;
				}
				if (range.underline) {
					style.underline = true;
					style.underlineStyle = range.underlineStyle;
					style.underlineColor = range.underlineColor;
				}
				if (range.strikeout) {
					style.strikeout = true;
					style.strikeoutColor = range.strikeoutColor;
				}
				if (range.borderStyle != 0) {
					style.borderStyle = range.borderStyle;
					style.borderColor = range.borderColor;
				}
				if (range.rise != 0) {
					style.rise = range.rise;
				}
				// fontStyle exists only on StyleRange, not TextStyle. It is ORed in, so bold and
				// italic combine.
				if (style instanceof StyleRange target) {
					target.fontStyle |= range.fontStyle;
				}
			}
		};
	}
}
