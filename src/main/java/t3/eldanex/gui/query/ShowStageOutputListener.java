/*
 * On selection, shows the output of the stage captured at construction, using its index as read at
 * the moment of selection.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowStageOutputListener extends SelectionAdapter {
	final AggregationEditor editor;
	final AggregationStage stage;

	ShowStageOutputListener(final AggregationEditor editor, final AggregationStage stage) {
		this.editor = editor;
		this.stage = stage;
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		editor.showStageOutput(stage.getIndex());
	}
}
