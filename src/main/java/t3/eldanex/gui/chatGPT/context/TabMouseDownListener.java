/*
 * Forwards a mouse press on a tree row's composite to the row controls' onRowClicked, passing the
 * row's node, tree item, composite and the pressed button number.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

class TabMouseDownListener extends MouseAdapter {
    final ContextNode target;
    final TreeItem item;
    final Composite composite;
    final TreeRowControls owner;

    TabMouseDownListener(TreeRowControls owner, ContextNode target, TreeItem treeItem, Composite comp) {
        this.owner = owner;
        this.target = target;
        this.item = treeItem;
        this.composite = comp;
    }

    public void mouseDown(MouseEvent event) {
        this.owner.onRowClicked(this.target, this.item, this.composite, event.button);
    }
}
