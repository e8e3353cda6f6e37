/*
 * Each time a selection arrives, enables the DataViewPanel's toggledControl if its toggleButton is
 * ticked and disables it if not.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EnableToggleListener extends SelectionAdapter
{
    final DataViewPanel owner;

    @Override public void widgetSelected( final SelectionEvent e ) {
        owner.toggledControl.setEnabled( owner.toggleButton.getSelection() );
    }

    EnableToggleListener( final DataViewPanel owner )
    {
        this.owner = owner;
    }
}
