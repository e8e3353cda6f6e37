/*
 * Applies the helper's handler to a menu action and its owner when a widget is selected, then
 * refreshes that element in the tree viewer so the change appears. The stored element is cast to
 * MenuAction, so any other type throws ClassCastException.
 */
package t3.utils.gui.keystore;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TreeRefreshSelectionListener extends SelectionAdapter {
    final MoveHelper helper;
    final Object element;
    final t3.utils.model.ViewerElementOwner owner;
    final TreeViewer viewer;

    TreeRefreshSelectionListener(MoveHelper moveHelper, Object element, t3.utils.model.ViewerElementOwner owner, TreeViewer viewer) {
        this.helper = moveHelper;
        this.element = element;
        this.owner = owner;
        this.viewer = viewer;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        this.helper.handler.apply((t3.utils.model.MenuAction) this.element, this.owner);
        this.viewer.refresh(this.element);
    }
}
