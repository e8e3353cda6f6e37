package app.utils.docsview;

import app.utils.OffsetMaps;
import t3.utils.document.DocumentAttribute;

/**
 * Where one document's JSON sits in the text of the JSON view: the offset of its block and the
 * length of the marker line before its JSON, and the JSON with the positions of its fields. A
 * selection in the view minus both paddings is a selection in the document's own JSON.
 */
final class RangeContext {

	private final DocumentAttribute document;
	private final OffsetMaps source;
	private final int leftPadding;
	private final int rightPadding;

	RangeContext(DocumentAttribute document, OffsetMaps source, int documentOffset, int markerLength) {
		this.document = document;
		this.source = source;
		// The document offset is kept as the left padding and the marker length as the right
		// padding.
		this.leftPadding = documentOffset;
		this.rightPadding = markerLength;
	}

	/** A context without field positions: a selection can only be shifted, not mapped by field. */
	static RangeContext ofDocument(DocumentAttribute document, int documentOffset, int markerLength) {
		// Such a context always returns null from getSource.
		return new RangeContext(document, null, documentOffset, markerLength);
	}

	/** Whether the view text holds exactly the given text from start to end. */
	static boolean matchesText(String rendered, int start, int end, String text) {
		// Bounds are checked before substring, so negative, reversed or too-long positions give
		// false instead of an exception.
		return rendered != null && text != null && start >= 0 && end <= rendered.length() && start <= end
				&& rendered.substring(start, end).equals(text);
	}

	DocumentAttribute getDocument() {
		return document;
	}

	OffsetMaps getSource() {
		return source;
	}

	int getLeftPadding() {
		return leftPadding;
	}

	int getRightPadding() {
		return rightPadding;
	}
}
