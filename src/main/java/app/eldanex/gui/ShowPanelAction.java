/*
 * Selection listener that calls setActive(true) on the object returned by getMongoApp of the
 * builder's application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowPanelAction extends SelectionAdapter {
    final ConnectionTreeMenuBuilder host;

    ShowPanelAction(ConnectionTreeMenuBuilder host) {
        this.host = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        host.appWindow.getMongoApp().setActive(true);
    }

}
