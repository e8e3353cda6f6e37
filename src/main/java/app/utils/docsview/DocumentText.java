package app.utils.docsview;

import app.utils.OffsetMaps;
import t3.utils.document.DocumentAttribute;

/**
 * A document as the JSON editor shows it: the document and its text with the positions of its
 * fields, from which the part of the text to select is worked out.
 */
public record DocumentText(DocumentAttribute document, OffsetMaps text) implements ExpressionSource {

	/**
	 * Returns the text component only. The document is not part of the source.
	 */
	@Override
	public OffsetMaps getSource() {
		return text;
	}
}
