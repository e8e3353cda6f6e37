/*
 * Forwards each selection to the KeyStoreOwner's handleSelection. It passes the button given at
 * construction, not anything taken from the event.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class ButtonEventForwarder extends SelectionAdapter
{
    final KeyStoreOwner owner;
    
    @Override public void widgetSelected( final SelectionEvent e ) {
        owner.handleSelection( button );
    }

    ButtonEventForwarder( final KeyStoreOwner owner, final Button button )
    {
        this.owner = owner;
        this.button = button;
    }

    final Button button;
}
