package utils.docsview.tableview;

import org.eclipse.swt.widgets.Composite;

/**
 * A table view made of levels: it shows one {@link DocsTableView} at a time, the level the user
 * stepped into.
 */
public abstract class LevelTableView extends Composite {

	/** The view of the level shown; null before there are results. */
	protected DocsTableView tableView;

	protected LevelTableView(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Null until there are results, so callers must check before using it.
	 */
	public DocsTableView getActiveTable() {
		return tableView;
	}
}
