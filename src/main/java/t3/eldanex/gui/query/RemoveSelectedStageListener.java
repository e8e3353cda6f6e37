/*
 * On selection, removes the stage currently selected in the editor context. When no stage is
 * selected the event is ignored and nothing changes.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveSelectedStageListener extends SelectionAdapter {
	final AggregationEditorContext context;

	RemoveSelectedStageListener(final AggregationEditorContext context) {
		this.context = context;
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		final AggregationStage selectedStage = context.getSelectedStage();
		if (selectedStage != null)
			context.editor.removeStage(selectedStage);
	}
}
