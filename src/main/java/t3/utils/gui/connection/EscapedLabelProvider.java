/*
 * Labels elements by escaping their toString() with Escapers.escaper; a null element gets an empty
 * label.
 */
package t3.utils.gui.connection;

import app.utils.docsview.BaseLabelProvider;
import t3.utils.text.Escapers;

@SuppressWarnings({ "unchecked", "rawtypes" })
class EscapedLabelProvider extends BaseLabelProvider {

	final CollectionPickerDialog resolver;

	EscapedLabelProvider(CollectionPickerDialog resolver) {

		this.resolver = resolver;
	}

	@Override
	public String getText(Object element) {

		if (element == null) {

			return "";
		}
		/*
		 * Escape the text for display.
		 */
		return Escapers.escaper.escape(element.toString());
	}
}
