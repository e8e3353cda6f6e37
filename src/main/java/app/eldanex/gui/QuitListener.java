/*
 * Selection listener that calls GlobalToolBar.refreshPanel on every widget selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class QuitListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolBar.refreshPanel();
    }

}
