package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * A Composite that holds a reference to a SourceTargetRow.
 */
public class ContextHolderComposite extends Composite {
	/**
	 * The tree is fixed at construction and kept for code in this package that holds the
	 * composite.
	 */
	final SourceTargetRow context;
	/**
	 * Initialize for a Composite that holds a SourceTargetRow
	 * 
	 * @param cs The connection tree
	 * @param parent Parent composite
	 * @param style The composite style
	 */
	public ContextHolderComposite(SourceTargetRow cs,
			Composite parent, int style) {
		super(parent, style);
		context = cs;
	}
}
