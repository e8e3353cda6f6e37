/*
 * Selection listener for the context menu's remove entry. It reaches the units view through the
 * menu's panel field and asks it to remove the selected units.
 */
package t3.eldanex.gui.intellishell.script;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveUnitsListener extends SelectionAdapter
    {

      final UnitContextMenu owner;
      
      RemoveUnitsListener(UnitContextMenu contextMenu)
      {
        this.owner = contextMenu;
      }

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        this.owner.panel.removeSelectedUnits();
      }
    }
