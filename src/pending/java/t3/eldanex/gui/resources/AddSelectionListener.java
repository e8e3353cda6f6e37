/*
 * When selected, adds the host's currently selected item to the host's model; with nothing
 * selected the click does nothing. Nothing is saved here.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class
AddSelectionListener
    extends SelectionAdapter
{
    final ResourcePaneHost host;

    AddSelectionListener(ResourcePaneHost o)
    {
        host = o;
    }

    @Override
    public void
    widgetSelected(SelectionEvent event)
    {
        host.getSelectedItem().ifPresent(entry ->
        {
            host.model.add(entry);
        });
    }
}
