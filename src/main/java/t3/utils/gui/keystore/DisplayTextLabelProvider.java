/*
 * Gives table text for DisplayNamed and MenuAction elements and "" for anything else.
 */
package t3.utils.gui.keystore;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.actions.DisplayNamed;
import t3.utils.actions.MenuAction;

class DisplayTextLabelProvider extends ColumnLabelProvider {
   final KeymapPanel keymapPanel;

   DisplayTextLabelProvider(KeymapPanel p) {
      super();
      keymapPanel = p;
   }

   @Override
   public String getText(Object element) {
      // DisplayNamed is checked first, so an element that is both uses its display string.
      if (element instanceof DisplayNamed)
         return ((DisplayNamed) element).getDisplayString();
      else if (element instanceof MenuAction)
         return ((MenuAction) element).getDescription();
      return "";
   }
}
