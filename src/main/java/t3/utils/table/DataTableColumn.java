package t3.utils.table;

/**
 * One column of a {@link DataTable}: its title, what it shows for a row, its width and what a
 * click on its header does.
 */
public class DataTableColumn {

	private final String name;
	private final StyledLabelProvider labels;
	/**
	 * Mutable: DataTable writes the user's new width here before calling its resize listener.
	 */
	private int width;
	private HeaderAction headerAction;

	/**
	 * The name and label provider are fixed once the column is built; only the width and header
	 * action change.
	 */
	public DataTableColumn(String name, StyledLabelProvider labels, int width) {
		this.name = name;
		this.labels = labels;
		this.width = width;
	}

	/** The column's title. */
	public String getName() {
		return name;
	}

	public StyledLabelProvider getLabelProvider() {
		return labels;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/** What a click on the header does; null for nothing. */
	public HeaderAction getHeaderAction() {
		return headerAction;
	}

	public void setHeaderAction(HeaderAction headerAction) {
		this.headerAction = headerAction;
	}

	@Override
	public String toString() {
		return name;
	}
}
