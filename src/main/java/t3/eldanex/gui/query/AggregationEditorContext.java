package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.ToolItem;

/** What the stage list's menus and buttons act on: the editor, its add-stage button and the selected stage. */
class AggregationEditorContext {

	final AggregationEditor editor;
	ToolItem menuButton;

	AggregationEditorContext(AggregationEditor editor) {
		this.editor = editor;
	}

	/** The stage selected in the stage list, or null. */
	AggregationStage getSelectedStage() {
		// No viewer yet, or one whose control is disposed, means there is no selection to read.
		if (editor.stageViewer == null || editor.stageViewer.getControl().isDisposed()) {
			return null;
		}
		// Only the first selected element counts; an empty selection or anything that is not a
		// stage gives null.
		Object selected = ((IStructuredSelection) editor.stageViewer.getSelection()).getFirstElement();
		return selected instanceof AggregationStage stage ? stage : null;
	}
}
