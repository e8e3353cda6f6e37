/*
 * Context menu for the units view that rebuilds its two entries, edit and remove, each time it
 * opens. Both entries act on the view's current selection through small listeners that call back
 * into the view, and both are disabled when nothing is selected.
 */
package t3.eldanex.gui.intellishell.script;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;

class UnitContextMenu extends MenuAdapter
    {

      final Menu menu;
      
      final UnitsView panel;

      UnitContextMenu(UnitsView unitsView, Menu menu2)
      {
        this.panel = unitsView;
        this.menu = menu2;
      }

      @Override
      public void menuShown(MenuEvent e)
      {
        // Old items are disposed first because menuShown runs on every opening; without this step,
        // the entries would pile up.
        MenuItem[] items = this.menu.getItems();
        for (MenuItem mi : items)
        {
          mi.dispose();
        }
        
        boolean emptySelection = this.panel.viewer.getStructuredSelection().isEmpty();
        MenuItem editMenuItem = new MenuItem(this.menu, SWT.PUSH);
        editMenuItem.setText("Edit selected units");
        editMenuItem.addSelectionListener(new EditUnitsListener(this));
        editMenuItem.setAccelerator(13);
        editMenuItem.setImage(IconRegistry.getImage(IconKey.Edit));
        editMenuItem.setEnabled(!emptySelection);

        MenuItem removeMenuItem = new MenuItem(this.menu, SWT.PUSH);
        removeMenuItem.setText("Remove selected units");
        removeMenuItem.addSelectionListener(new RemoveUnitsListener(this));
        // The remove entry takes its shortcut from the shared key bindings for the general remove
        // action.
        KeyBindings.bind(removeMenuItem, MenuAction.GENERAL_REMOVE_ITEM);
        removeMenuItem.setImage(IconRegistry.getImage(IconKey.Delete));
        removeMenuItem.setEnabled(!emptySelection);
      }
    }
