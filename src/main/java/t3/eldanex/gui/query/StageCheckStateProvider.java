/*
 * Check marks mirror each stage's enabled flag and are never grayed. Every element passed in must
 * be an AggregationStage, or the cast fails.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.ICheckStateProvider;

class StageCheckStateProvider implements ICheckStateProvider {
	final AggregationEditorContext context;

	StageCheckStateProvider(final AggregationEditorContext context) {
		this.context = context;
	}

	@Override
	public boolean isChecked(final Object element) {
		return ((AggregationStage) element).isEnabled();
	}

	@Override
	public boolean isGrayed(final Object element) {
		return false;
	}
}
