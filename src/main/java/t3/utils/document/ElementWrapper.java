package t3.utils.document;

/**
 * One array handed to an export as a single item: a document holding a copy of the array, so the
 * array shown in its view keeps its place.
 */
public class ElementWrapper extends DocumentAttribute {

	public ElementWrapper(DocumentElement array) {
		super("", "");
		// Adds a copy, so the original array keeps its parent and reference.
		addChild(array.copy());
	}
}
