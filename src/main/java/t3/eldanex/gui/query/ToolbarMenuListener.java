/*
 * Listener for a toolbar drop-down item. A click on the arrow opens the given menu just below the
 * panel's menu button, while a click on the item itself appends a stage at the end of the editor's
 * pipeline.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

class ToolbarMenuListener extends SelectionAdapter {

    final ToolBar toolBar;

    final Menu menu;

    final AggregationEditorContext panel;

    ToolbarMenuListener(AggregationEditorContext panel, ToolBar toolBar, Menu menu) {
        this.panel = panel;
        this.toolBar = toolBar;
        this.menu = menu;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.detail == SWT.ARROW) {
            Rectangle bounds = panel.menuButton.getBounds();
            // The point under the button's lower-left corner is converted from toolbar coordinates
            // to display coordinates before being passed to menu.setLocation.
            Point point = new Point(bounds.x, bounds.y + bounds.height);
            point = toolBar.toDisplay(point);
            menu.setLocation(point.x, point.y);
            menu.setVisible(true);

        } else {
            panel.editor.addStageAtEnd(true);
        }
    }

}
