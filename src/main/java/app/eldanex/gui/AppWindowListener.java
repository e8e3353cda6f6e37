/*
 * Selection listener that passes the owning window's app window to
 * StoredFunctionsOpener.openSelectedFunctions on every widget selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AppWindowListener extends SelectionAdapter {
    final DatabaseMenuBuilder window;
    
    AppWindowListener(DatabaseMenuBuilder window) {
        this.window = window;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        StoredFunctionsOpener.openSelectedFunctions(window.appWindow);
    }

}
