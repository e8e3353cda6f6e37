/*
 * Dispose listener that ties a connection's lifetime to a widget: when the widget is disposed, the
 * holder is asked whether it owns its connection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Closes the holder's connection on dispose when the holder owns it.
 */
class CloseOnDisposeListener implements DisposeListener {
    final StatusTarget connectionHolder;
    final ViewLauncher outer;


    CloseOnDisposeListener(ViewLauncher outer,StatusTarget connectionHolder) {
        this.outer = outer;
        this.connectionHolder = connectionHolder;
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        // A connection the holder does not own is left open; only an owning holder closes it.
        if (connectionHolder.ownsConnection()) {
            connectionHolder.getConnection().close();
        }
    }
}
