/*
 * Completion step of a key rename: after the task has run it reports a failure against the old
 * key; when keyChanged is set it shows how many documents were modified and refreshes the table;
 * otherwise it renames the node in place and sends a FIELD_RENAMED event.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class KeyRenameTask extends AbstractTask {
	final DocumentsViewCallback table;
	final String oldKey;
	final boolean keyChanged;
	final String newKey;
	final DocumentNode document;
	final String newPath;
	final DocsController owner;

	KeyRenameTask(DocsController owner, DocumentsViewCallback table, String oldKey, boolean keyChanged, String newKey, DocumentNode document, String newPath) {
		this.owner = owner;
		this.table = table;
		this.oldKey = oldKey;
		this.keyChanged = keyChanged;
		this.newKey = newKey;
		this.document = document;
		this.newPath = newPath;
	}

	@Override
	public void run() {
		if (this.table.isDisposed()) {
			return;
		}
		this.table.clearStatus();
		if (hasFailed()) {
			this.table.reportError(this.oldKey, getError());
		}
		else if (this.keyChanged) {
			this.table.showMessage(this.oldKey, "Renamed key to '" + this.newKey
					+ "' :\n" + affectedCount + (affectedCount == 1L ? " document "
					: " documents ") + "modified.");

			this.table.refresh();
		}
		else {
			this.document.setName(this.newKey);
			this.table.onDocumentEvent(this.document,
					ChangeKind.FIELD_RENAMED);
		}
	}

}
