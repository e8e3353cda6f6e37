/*
 * Ties the policy lock to a drag. dragStart calls toggleLock only when policy is not locked and
 * records in alreadyLocked whether it was. dragFinished calls toggleLock again only for a drag
 * that took the lock and ended in DROP_NONE; after a real drop, the lock state set at start is
 * left as it is.
 */
package app.utils.docsview;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;

import app.utils.DragSourceSupport;

class DragSourceHandler extends DragSourceSupport {
	final DragHost host;
	final CommandHandler policy;

	DragSourceHandler(DragHost host, Supplier getEvent, CommandHandler policy) {
		super(getEvent);
		this.host = host;
		this.policy = policy;
	}

	@Override
	public void dragStart(DragSourceEvent e) {
		if (e != null) {
			if (!policy.isLocked()) {
				policy.toggleLock();
				alreadyLocked = false;
			} else {
				alreadyLocked = true;
			}
		}
	}

	public void dragFinished(DragSourceEvent e) {
		// Undo the lock taken in dragStart when nothing was dropped.
		if (e.detail == DND.DROP_NONE && !alreadyLocked) {
			policy.toggleLock();
		}
	}
}
