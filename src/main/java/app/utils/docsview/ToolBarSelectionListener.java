/*
 * Handles the read-only lock toolbar item: after a permission check it either shows a notice and
 * resyncs the lock item, or applies the item's current selection as the read-only mode with user
 * notification, then refreshes the view and toolbar state.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;

import app.utils.Feature;
import app.utils.PermissionChecker;

class ToolBarSelectionListener extends SelectionAdapter {
	final ToolBar toolBar;
	final DocsPanel view;

	ToolBarSelectionListener(DocsPanel view, ToolBar toolBar) {
		this.view = view;
		this.toolBar = toolBar;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Without access the click ends here and the lock state is left untouched.
		if (!PermissionChecker.checkAccess(toolBar.getShell(), Feature.READ_ONLY_LOCK)) {
			return;
		} else {
			boolean handled = ReadOnlyLockMessages.showNoticeIfNeeded(this.view.getShell(), 
					MaskingHelpers.isConnected(this.view.getConnection()),
					this.view.isReadOnly() && this.view.isReadOnlyOverride());
			if(handled){
				this.view.syncReadOnlyItem();
			}else{
				this.view.onReadOnlyChanged(
						ReadOnlyMode.of(this.view.lockItem.getSelection()), 
						NotificationMode.NOTIFY_USER);
				this.view.refresh();
				this.view.updateToolbarState();
			}
		}
	}

}
