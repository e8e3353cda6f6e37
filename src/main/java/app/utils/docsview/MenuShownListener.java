/*
 * Each time the menu opens, re-evaluates which items in the panel's view menu are enabled, so they
 * match the current state.
 */
package app.utils.docsview;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

class MenuShownListener extends MenuAdapter {
    final DocsPanel panel;

    MenuShownListener(DocsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void menuShown(MenuEvent e) {
        panel.viewMenu.updateEnabled();
    }
}
