package t3.utils.export.wizard;

import org.eclipse.swt.widgets.Control;

/**
 * A list of entries (the sources of an export) whose selected entry the Delete key removes, as its
 * "Remove" button does.
 */
class DeletableSourceList {

    final Runnable deleteAction;

    DeletableSourceList(Control list, Runnable deleteAction) {
        this.deleteAction = deleteAction;
        // The key listener reaches deleteAction through this object, so the key and the Remove
        // button run the same action.
        list.addKeyListener(new DeleteKeyListener(this));
    }
}
