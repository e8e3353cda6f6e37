/*
 * Selection listener that runs the owner's action on each widget selection, so the owner alone
 * decides what the button does.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ForwardingSelectionListener extends SelectionAdapter
{
    final DialogOwner owner;

    ForwardingSelectionListener( final DialogOwner owner)
    {
        this.owner = owner;
    }

    @Override
    public void widgetSelected( final SelectionEvent e)
    {
        owner.action.run();
    }
}
