/*
 * On selection, inserts a new stage right after the currently selected one, e.g. a stage at
 * position 2 leads to an insert at 3. With nothing selected it does nothing.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NextStageListener extends SelectionAdapter {
	final AggregationEditorContext context;

	NextStageListener(final AggregationEditorContext context) {
		this.context = context;
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		final AggregationStage stage = context.getSelectedStage();
		if (stage != null)
			context.editor.insertStage(stage.getPosition() + 1, true);
	}
}
