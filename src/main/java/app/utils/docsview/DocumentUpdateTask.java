package app.utils.docsview;

import t3.utils.document.DocumentAttribute;
import t3.utils.tasks.base.AbstractTask;

/**
 * Completes the save of a document edited as JSON: a failure shows the error and gives the text
 * back to the editor; a success replaces the shown document with the stored one.
 */
class DocumentUpdateTask extends AbstractTask {

	final DocumentJsonEditorLauncher launcher;
	final DocumentAttribute document;
	final TextValue text;
	/**
	 * Only element 0 is read. Null there means there is no stored document to show.
	 */
	final DocumentAttribute[] stored;

	DocumentUpdateTask(DocumentJsonEditorLauncher launcher, DocumentAttribute document, TextValue text,
			DocumentAttribute[] stored) {
		this.launcher = launcher;
		this.document = document;
		this.text = text;
		this.stored = stored;
	}

	@Override
	public void run() {
		DocsPanel view = launcher.view;
		// The view can be closed before this runs, and a disposed view is left untouched.
		if (view.isDisposed()) {
			return;
		}
		view.clearStatus();
		if (hasFailed()) {
			launcher.handleError(document, text, getError());
		} else if (stored[0] != null) {
			view.onFieldRenamed(document, stored[0]);
			launcher.closeEditor(document);
		}
	}
}
