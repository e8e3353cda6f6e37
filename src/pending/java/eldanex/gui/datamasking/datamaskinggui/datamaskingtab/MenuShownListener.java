package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Fills the menu each time it is shown, so entries reflect the current state.
 */
class MenuShownListener extends MenuAdapter {
    final TabKind tree;

    final MenuTarget target;

    MenuShownListener(final TabKind treeParam, final MenuTarget targetParam) {
        this.tree = treeParam;
        this.target = targetParam;
    }

    @Override
    public void menuShown(final MenuEvent event) {
        ConnectionCapabilities.populateMenu(this.tree, this.target);
    }
}
