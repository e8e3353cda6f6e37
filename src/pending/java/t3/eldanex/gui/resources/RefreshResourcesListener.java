/*
 * On selection, closes the Dialog held in the shared AtomicReference and records a tracking event
 * for the refresh. The reference must hold a Dialog by the time of the click.
 */
package t3.eldanex.gui.resources;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.common.tracking.events.EventTracker;
import app.eldanex.gui.AppWindow;

class RefreshResourcesListener extends SelectionAdapter {
	final AtomicReference dialogRef;
	final SidebarOwner owner;
	RefreshResourcesListener(SidebarOwner inOwner, AtomicReference inDialogRef) {
		owner = inOwner;
		dialogRef = inDialogRef;
	}
	@Override public void widgetSelected(SelectionEvent e1) {
		// The reference is read at click time, not at construction, so it may be filled after the
		// listener is created.
		Dialog dialog = (Dialog) dialogRef.get();
		dialog.close();
		EventTracker.trackEvent(AppWindow.getShell(),
				"Refresh My Resources pane",
				"refresh My Resources pane", "Resource pane");
	}
}
