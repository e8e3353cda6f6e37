/*
 * When selected, resets the application window's layout through the AppWindow singleton's layout
 * manager, then refreshes the layout so the reset arrangement takes effect.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;

class
ResetLayoutListener
    extends SelectionAdapter
{
    final ResourcePaneHost host;

    ResetLayoutListener(ResourcePaneHost o)
    {
        host = o;
    }

    @Override
    public void
    widgetSelected(SelectionEvent event)
    {
        AppWindow.getInstance().getLayoutManager().resetLayout();
        AppWindow.getInstance().getLayoutManager().refreshLayout();
    }
}
