package t3.utils.views;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Brings a viewer up to date after its model changed in the background (a paste into the
 * connection tree, for instance).
 */
public final class ProgressSupport {

	private ProgressSupport() {
	}

	/** Refreshes the whole viewer; with updateLabels the labels of the items are rebuilt too. */
	public static void update(StructuredViewer viewer, boolean updateLabels) {
		// A missing or disposed viewer is left alone, since refreshing a disposed control would
		// fail.
		if (viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed()) {
			return;
		}
		// False keeps existing labels and refreshes only the structure.
		viewer.refresh(updateLabels);
	}
}
