/*
 * Forwards every selection event of a tree widget to activate() on the ConnectionTreeBase given to
 * the constructor.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Converts tree selection to parent activation.
 */
class ActivateTreeListener extends SelectionAdapter {
    final ConnectionTreeBase target;

    ActivateTreeListener(ConnectionTreeBase tree) {
        target = tree;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        target.activate();
    }
}
