package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageSelectionListener extends SelectionAdapter {
	final StagePage page;
	final StagePageControls owner;

	PageSelectionListener(StagePageControls obj, StagePage objPage) {
		owner = obj;
		this.page = objPage;
	}

	@Override
    public void widgetSelected(SelectionEvent e) {
		if (this.page != null) {
			// Page indexes are 0-based, while selectPage apparently expects them one higher.
			owner.editor.pageView.selectPage(this.page.getIndex() + 1, true);
		}
	}
}
