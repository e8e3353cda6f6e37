package app.eldanex.gui;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Recomputes the index hint when the spec text changes on key release.
 */
class QueryTextKeyListener extends KeyAdapter {
    final IndexHintComposite2 controller;

    QueryTextKeyListener(final IndexHintComposite2 controller0) {
        super();
        controller = controller0;
        return;
    }

    // event when a key in the index spec text widget is released.
    public void keyReleased(final KeyEvent e) {
        // only react when the text actually changed.
        final String currentText = controller.indexSpecEditor.getText();
        // Keys that leave the text unchanged, such as arrows, skip the recompute.
        if (!currentText.equals(controller.lastSpecText)) {
            controller.computeHintValue();
            controller.refreshEditors();
            controller.fireChanged();
            // The last text is stored only after listeners have fired, so they still see the
            // previous value.
            controller.lastSpecText = currentText;
        }
    }
}
