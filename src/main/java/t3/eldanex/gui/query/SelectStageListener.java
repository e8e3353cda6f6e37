/*
 * On selection, asks the editor to insert a stage at the captured stage's number field, not at its
 * index or position.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectStageListener extends SelectionAdapter {

	final AggregationEditor editor;

	final AggregationStage stage;

	SelectStageListener(AggregationEditor editor, AggregationStage stage) {
		this.editor = editor;
		this.stage = stage;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		editor.insertStage(stage.number, true);
	}
}
