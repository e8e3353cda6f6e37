package app.utils.docsview;

import app.utils.OffsetMaps;

/**
 * A document's text as an editor shows it, with the positions of its fields.
 */
public interface ExpressionSource {

	/**
	 * The text together with the offsets of its fields.
	 */
	OffsetMaps getSource();
}
