package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageSelectionListener extends SelectionAdapter {
	final AggregationStage page;
	final StageContextMenuBuilder owner;

	PageSelectionListener(StageContextMenuBuilder obj, AggregationStage objPage) {
		owner = obj;
		this.page = objPage;
	}

	@Override
    public void widgetSelected(SelectionEvent e) {
		if (this.page != null) {
			// The new stage goes right after the selected one: at its 0-based position plus one.
			owner.context.editor.insertStage(this.page.getIndex() + 1, true);
		}
	}
}
