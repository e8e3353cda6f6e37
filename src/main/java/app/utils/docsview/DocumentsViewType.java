package app.utils.docsview;

/**
 * The three ways a documents view shows results, in the order of the view combo.
 */
public enum DocumentsViewType {
	/**
	 * The declaration order is the combo order, so reordering these constants reorders the combo.
	 */
	TREE("Tree View"),
	TABLE("Table View"),
	JSON("JSON View");

	private final String label;

	DocumentsViewType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
