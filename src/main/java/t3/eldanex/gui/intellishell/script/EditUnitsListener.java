/*
 * Selection listener for the context menu's edit entry. It reaches the units view through the
 * menu's panel field and asks it to edit the selected units.
 */
package t3.eldanex.gui.intellishell.script;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditUnitsListener extends SelectionAdapter
    {
      final UnitContextMenu owner;
      
      EditUnitsListener(UnitContextMenu unitContextMenu)
      {
        this.owner = unitContextMenu;
      }

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        this.owner.panel.editSelectedUnits();
      }
    }
