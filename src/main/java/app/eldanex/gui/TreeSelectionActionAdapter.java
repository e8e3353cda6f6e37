/*
 * Forwards a selection on the tree to the row's stored selection action, without using the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TreeSelectionActionAdapter
    extends SelectionAdapter
{
	final SourceTargetRow handler;

    TreeSelectionActionAdapter( SourceTargetRow handler )
    {
        this.handler = handler;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        handler.selectionAction.run();
    }
}
