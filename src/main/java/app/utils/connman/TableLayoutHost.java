package app.utils.connman;

import org.eclipse.swt.widgets.Composite;

/**
 * The composite that holds the progress dialog's step table alone, as a TableColumnLayout needs.
 */
final class TableLayoutHost extends Composite {

	/**
	 * Add no other child: a TableColumnLayout sizes the one table of its composite.
	 */
	TableLayoutHost(Composite parent, int style) {
		super(parent, style);
	}
}
