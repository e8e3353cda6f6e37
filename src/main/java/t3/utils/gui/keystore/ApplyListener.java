/*
 * Makes the widget it is attached to call apply on the ConfigDialog it was built with, each time
 * that widget is selected; the event itself is ignored.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.panels.ConfigDialog;

public class ApplyListener extends SelectionAdapter
{
    final ConfigDialog owner;

    @Override public void widgetSelected( final SelectionEvent e ) {
        owner.apply();
    }

    public ApplyListener( final ConfigDialog owner )
    {
        this.owner = owner;
    }
}
