package t3.eldanex.gui.markers;

import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;

/**
 * A text the result views highlight in the values of their documents (for example the value a
 * find-and-replace wrote back): values containing it are marked and show the matches.
 */
public class ViewMarker {

	private final String text;
	private final boolean caseSensitive;

	public ViewMarker(String text, boolean caseSensitive) {
		this.text = text;
		this.caseSensitive = caseSensitive;
	}

	public String getText() {
		return text;
	}

	/**
	 * Marks the values containing the text; values marked for the previous search are unmarked
	 * first.
	 */
	public void apply(DocumentContainer documents, String previousSearch) {
		// Every node is set again, so the marks of an earlier search are replaced.
		for (Object item : documents.getDocuments()) {
			if (item instanceof DocumentNode node) {
				mark(node, true);
			}
		}
	}

	public void clear(DocumentContainer documents) {
		for (Object item : documents.getDocuments()) {
			if (item instanceof DocumentNode node) {
				mark(node, false);
			}
		}
	}

	private void mark(DocumentNode node, boolean on) {
		// Message nodes and document elements are never marked themselves, but their children are
		// still visited.
		boolean container = node instanceof MessageNode || node instanceof DocumentElement;
		// Null or empty text marks nothing, and clearing passes on=false, so every node ends up
		// unmarked.
		boolean hit = on && text != null && !text.isEmpty() && !container && node.containsText(text, caseSensitive);
		node.setMarked(hit);
		node.setDescription(hit ? text : "");
		node.setLocked(caseSensitive);
		for (DocumentNode child : node.getChildren()) {
			mark(child, on);
		}
	}
}
