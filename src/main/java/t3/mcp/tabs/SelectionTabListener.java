/*
 * Sends each tab selection event to the registry, which recomputes the active snapshot.
 */
package t3.mcp.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Tab selection listener that triggers an active-tab broadcast.
 */
class SelectionTabListener extends SelectionAdapter
{
   final TabRegistry tracker;

   SelectionTabListener( TabRegistry tracker )
   {
      this.tracker = tracker;
   }

   @Override
   public void widgetSelected( SelectionEvent e )
   {
      // Reselecting an unchanged tab notifies no listeners.
      tracker.broadcastActiveChange();
   }
}
