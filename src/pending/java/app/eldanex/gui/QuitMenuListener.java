package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Quits the application through the event hub.
 */
class QuitMenuListener extends SelectionAdapter {
    final MainMenuBuilder owner;

    QuitMenuListener(final MainMenuBuilder owner0) {
        super();
        owner = owner0;
        return;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.appWindow.getEventHub().quit();
    }
}
