package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {
	final StageContextMenuBuilder owner;

	RefreshSelectionListener(StageContextMenuBuilder obj) {
		owner = obj;
	}

	@Override
    public void widgetSelected(SelectionEvent e) {
		// Appends a new stage to the editor of the menu and selects it.
		owner.context.editor.addStageAtEnd(true);
	}
}
