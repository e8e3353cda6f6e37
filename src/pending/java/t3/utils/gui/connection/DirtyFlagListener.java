package t3.utils.gui.connection;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Any event it receives sets the dialog's dirty flag. The event itself is not inspected.
 */
@SuppressWarnings({ "unused", "rawtypes" })
class DirtyFlagListener implements Listener {
	
	final BaseDialog2 dialog;
	
	DirtyFlagListener(BaseDialog2 dialog) {
		
		this.dialog = dialog;
	}
	
	@Override
	public void handleEvent(Event event) {
		
		dialog.dirty = true;
	}
}
