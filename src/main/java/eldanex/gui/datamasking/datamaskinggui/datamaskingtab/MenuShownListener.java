/*
 * Calls MaskingRuleEditor.populateMenu with the stored tab context and target menu every time that
 * menu is shown, so its items are produced at show time.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuShownListener extends MenuAdapter {
    final TabContext tree;

    final Menu target;

    MenuShownListener(final TabContext treeParam, final Menu targetParam) {
        this.tree = treeParam;
        this.target = targetParam;
    }

    @Override
    public void menuShown(final MenuEvent event) {
        MaskingRuleEditor.populateMenu(this.tree, this.target);
    }
}
