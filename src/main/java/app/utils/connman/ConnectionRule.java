package app.utils.connman;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

/**
 * A rule a caller of the Connection Manager sets for some of its entries: the entries it matches
 * are drawn in its colour, and connecting to one runs the rule instead of opening the connection.
 */
public interface ConnectionRule {

	/** Whether the rule is for this tree node or saved entry. */
	boolean matches(Object node);

	/** The background colour of a matching node (null: none). */
	Color color(Object node);

	/** Runs in place of connecting to a matching entry. */
	void apply(Shell shell, ConnectionDescriptor connection);
}
