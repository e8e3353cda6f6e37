/*
 * Mouse listener that asks the units view to edit the selected units on a double click; other
 * mouse events keep the adapter's empty handlers.
 */
package t3.eldanex.gui.intellishell.script;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class EditOnDoubleClickListener extends MouseAdapter
  {
    final UnitsView panel;

    EditOnDoubleClickListener(UnitsView unitsView)
    {
      this.panel = unitsView;
    }
    
    @Override
    public void mouseDoubleClick(MouseEvent e)
    {
      this.panel.editSelectedUnits();
    }
  }
