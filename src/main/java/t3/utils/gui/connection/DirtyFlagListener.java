package t3.utils.gui.connection;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Any event it receives marks the dialog as sized (resized by the user), so later resizes to its
 * content only grow it. The event itself is not inspected.
 */
@SuppressWarnings({ "unused", "rawtypes" })
class DirtyFlagListener implements Listener {
	
	final AutoSizedDialog dialog;
	
	DirtyFlagListener(AutoSizedDialog dialog) {
		
		this.dialog = dialog;
	}
	
	@Override
	public void handleEvent(Event event) {
		
		dialog.autoSized = true;
	}
}
