package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {
	final StagePageControls owner;

	RefreshSelectionListener(StagePageControls obj) {
		owner = obj;
	}

	@Override
    public void widgetSelected(SelectionEvent e) {
		// Refreshes the whole page view of the owning editor, not only this page.
		owner.editor.pageView.refresh(true);
	}
}
