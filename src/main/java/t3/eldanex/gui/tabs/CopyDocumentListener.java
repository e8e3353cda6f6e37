package t3.eldanex.gui.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Menu action that copies the selected document of the tab to the clipboard as JSON.
 */
class CopyDocumentListener extends SelectionAdapter {
	final AbstractDocumentTab tab;

	CopyDocumentListener(AbstractDocumentTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Copies only one document; CopySelectedDocumentsListener copies several.
		tab.copyDocument();
	}
}
