package t3.eldanex.gui.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The "Visual Query Builder" check item of an editor's tool bar: shows or hides the builder as the
 * item is checked.
 */
class ToggleQueryBuilderListener extends SelectionAdapter {

	final QueryEditorPane editor;

	ToggleQueryBuilderListener(QueryEditorPane editor) {
		this.editor = editor;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// On a check item the selection is already the new state when the event comes. The cast
		// fails on any widget but a ToolItem.
		editor.showQueryBuilder(((ToolItem) e.widget).getSelection());
	}
}
