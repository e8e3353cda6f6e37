package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs the handler's selectionAction when the widget is selected.
 */
class RunnableSelectionAdapter2
    extends SelectionAdapter
{
	final ConnectionTree handler;

    RunnableSelectionAdapter2( ConnectionTree handler )
    {
        this.handler = handler;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        handler.selectionAction.run();
    }
}
