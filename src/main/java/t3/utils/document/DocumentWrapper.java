package t3.utils.document;

/**
 * The root of a view that shows one array on its own.
 */
public class DocumentWrapper extends RootNode {

	public DocumentWrapper(DocumentElement array) {
		super(array);
	}

	public DocumentElement getArray() {
		// The cast holds because the constructor only takes a DocumentElement as content.
		return (DocumentElement) getContent();
	}
}
