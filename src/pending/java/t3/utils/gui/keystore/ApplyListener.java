package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyListener extends SelectionAdapter
{
    final ApplyTarget owner;

    @Override public void widgetSelected( final SelectionEvent e ) {
        // Every selection of the attached control applies the owner's current values.
        owner.apply();
    }

    ApplyListener( final ApplyTarget owner )
    {
        this.owner = owner;
    }
}
