package t3.eldanex.gui.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Menu action that copies all selected documents of the tab to the clipboard as JSON.
 */
class CopySelectedDocumentsListener extends SelectionAdapter {
	final AbstractDocumentTab tab;

	CopySelectedDocumentsListener(AbstractDocumentTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Copies all selected documents; CopyDocumentListener copies only one.
		tab.copyDocuments();
	}
}
