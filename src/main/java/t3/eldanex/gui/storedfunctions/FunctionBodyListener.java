/*
 * Marks the owning editor tab dirty and refreshes its state after every change to the function
 * body document; the before-change callback does nothing.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

class FunctionBodyListener implements IDocumentListener {
	final FunctionEditorTab owner;


	FunctionBodyListener(FunctionEditorTab tab) {
		owner = tab;
	}

	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	public void documentChanged(DocumentEvent event) {
		owner.setDirty(true);
		owner.refreshState();
	}
}
