/*
 * Selection listener that runs the editor's entire pipeline on each selection and ignores what the
 * event carries.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExecuteEditorListener extends SelectionAdapter {
	final AggregationEditor editor;

	ExecuteEditorListener(final AggregationEditor editor) {
		this.editor = editor;
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		editor.runEntirePipeline();
	}
}
