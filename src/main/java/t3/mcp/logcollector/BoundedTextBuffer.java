package t3.mcp.logcollector;

/** A logical-entry text buffer that stops after its size bound and records whether output was cut. */
final class BoundedTextBuffer {

	private final int capacity;
	private final StringBuilder text = new StringBuilder();
	private boolean truncated;

	BoundedTextBuffer(int capacity) {
		this.capacity = capacity;
	}

	void appendLine(String line, boolean lineTruncated) {
		if (truncated) return;
		String piece = text.isEmpty() ? line : "\n" + line;
		int room = capacity - text.length();
		if (piece.length() <= room) {
			text.append(piece);
			// A line that arrives already cut ends the buffer; later lines are ignored.
			truncated = lineTruncated;
			return;
		}

		// A cut that would split a surrogate pair drops the high half. When room is 0, nothing is
		// appended.
		int cut = room > 0 && Character.isHighSurrogate(piece.charAt(room - 1)) ? room - 1 : room;
		text.append(piece, 0, cut);
		truncated = true;
	}

	boolean isTruncated() {
		return truncated;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
