/*
 * Re-checks the active tab through the registry whenever a tab control gains focus.
 */
package t3.mcp.tabs;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusTabListener extends FocusAdapter
{
   final TabRegistry tracker;

   FocusTabListener( TabRegistry tracker )
   {
      this.tracker = tracker;
   }

   @Override
   public void focusGained( FocusEvent e )
   {
      // Fires no listeners when the active snapshot is unchanged.
      tracker.broadcastActiveChange();
   }
}
