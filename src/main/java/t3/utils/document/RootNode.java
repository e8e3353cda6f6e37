package t3.utils.document;

/**
 * Stands above the content a view shows on its own, without the document it came from: the tree
 * shows the content as its top row, and the content's parent link points here instead of into
 * the document.
 */
public class RootNode extends DocumentNode {

	protected RootNode(DocumentNode content) {
		super("", content.getType(), content);
		// This overwrites the content's parent, so the content's own document is no longer
		// reachable through that link.
		content.setParent(this);
	}

	public DocumentNode getContent() {
		return (DocumentNode) this.value;
	}
}
