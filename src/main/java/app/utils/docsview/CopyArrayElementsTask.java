/*
 * Finishing step for copying array elements into a table view: after the task has run it either
 * adds each copied node and clears the selection, or shows the error and refreshes the table.
 */
package app.utils.docsview;

import java.util.List;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class CopyArrayElementsTask extends AbstractTask {
	final SyncView table;
	final boolean addElements;
	final List elements;
	final DocsController owner;

	CopyArrayElementsTask(DocsController owner, SyncView table, boolean addElements, List elements) {
		this.owner = owner;
		this.table = table;
		this.addElements = addElements;
		this.elements = elements;
	}

	@Override
	public void run() {
		if (this.table.isDisposed()) {
			return;
		}
		this.table.clearStatus();
		// The else branch covers both a failed task and one built with addElements false.
		if (!hasFailed() && this.addElements) {
			for (Object element : this.elements) {
				this.table.addNode((DocumentNode)element);
			}
			this.table.select((DocumentAttribute) null);
		} else {
			this.table.showError("Failed to copy array elements",
					getError());
			this.table.refresh();
		}
	}

}
