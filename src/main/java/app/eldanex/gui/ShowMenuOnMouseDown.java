/*
 * On mouse down, opens the stored popup menu directly under the row's dropdown item.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

class ShowMenuOnMouseDown extends MouseAdapter {
    final Menu popupMenu;
    final SourceTargetRow source;

    ShowMenuOnMouseDown(SourceTargetRow tree, Menu rowMenu) {
        this.source = tree;
        this.popupMenu = rowMenu;
    }

    public void mouseDown(MouseEvent e) {
        // Bounds are relative to the item's parent, so the corner is mapped to display
        // coordinates. E.g. a 20-high item whose corner maps to (110, 205) gets the menu at (110,
        // 225).
        Rectangle itemBounds = source.dropDownItem.getBounds();
        Point menuLocation = source.dropDownItem.getParent()
                .toDisplay(new Point(itemBounds.x, itemBounds.y));
        popupMenu.setLocation(menuLocation.x, menuLocation.y + itemBounds.height);
        popupMenu.setVisible(true);
    }
}
