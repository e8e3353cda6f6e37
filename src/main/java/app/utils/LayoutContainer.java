package app.utils;

import org.eclipse.swt.widgets.Composite;

/**
 * A composite that lays out its children again when a control inside it changes size (see
 * {@link RelayoutTarget}).
 */
public interface LayoutContainer {

	/** Lays out the children of this composite again. */
	default void relayout() {
		// Does nothing for an implementer that is not a composite or after disposal, when layout
		// would throw.
		if (this instanceof Composite composite && !composite.isDisposed()) {
			composite.layout(true, true);
		}
	}
}
