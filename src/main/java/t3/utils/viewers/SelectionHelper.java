/*
 * Wraps an array of elements in a structured selection, ready to pass to a viewer's setSelection.
 */
package t3.utils.viewers;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Builds viewer selections.
 */
public final class SelectionHelper {

	private SelectionHelper() {
	}

	public static IStructuredSelection of(Object[] items) {
		return new StructuredSelection(items);
	}
}
