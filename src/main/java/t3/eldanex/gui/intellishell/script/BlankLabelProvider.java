/*
 * Cell label provider whose update does nothing, so it never sets text or an image on a cell.
 */
package t3.eldanex.gui.intellishell.script;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

class BlankLabelProvider extends CellLabelProvider {
    final UnitsView panel;

    BlankLabelProvider(UnitsView panel) {
        this.panel = panel;
    }

    public void update(ViewerCell viewerCell) {
    }
}
