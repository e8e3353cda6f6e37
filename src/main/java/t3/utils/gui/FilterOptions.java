package t3.utils.gui;

/**
 * How the filter text of a tree matches the names of its nodes.
 */
public class FilterOptions {

	/**
	 * False until set.
	 */
	private boolean caseSensitive;

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
