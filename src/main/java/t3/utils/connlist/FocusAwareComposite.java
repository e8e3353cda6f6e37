/*
 * Defines a composite that, when moved to a new parent on Windows while the holder's search field
 * has focus, first forces focus onto the holder's tree and only then reparents itself.
 */
package t3.utils.connlist;

import org.eclipse.swt.widgets.Composite;

import app.utils.PlatformUtils;

class FocusAwareComposite extends Composite {
    final TreeViewerHolder holder;

    FocusAwareComposite(TreeViewerHolder treeViewerHolder, Composite parent, int style) {
        super(parent, style);
        this.holder = treeViewerHolder;
    }

    @Override
    public boolean setParent(Composite parent) {
        if (PlatformUtils.isWindows() && this.holder.searchField.isFocusControl()) {
            this.holder.tree.forceFocus();
        }
        return super.setParent(parent);
    }
}
