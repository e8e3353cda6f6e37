package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddStageAtEndListener extends SelectionAdapter {
	final StageContextMenuBuilder owner;

	AddStageAtEndListener(StageContextMenuBuilder obj) {
		owner = obj;
	}

	/**
	 * Passing true also moves the focus into the new stage's panel, through insertStage.
	 */
	@Override
    public void widgetSelected(SelectionEvent e) {
		// Appends a new stage to the editor of the menu and selects it.
		owner.context.editor.addStageAtEnd(true);
	}
}
