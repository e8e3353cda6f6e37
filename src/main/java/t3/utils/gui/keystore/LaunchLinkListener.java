/*
 * Passes the selection event's text to Program.launch, which opens it with the desktop's
 * associated program. For an SWT Link, that text is the clicked anchor.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

class LaunchLinkListener extends SelectionAdapter
{
    final LegacyUuidPanel owner;

    @Override public void widgetSelected( final SelectionEvent e ) {
        Program.launch( e.text );
    }

    LaunchLinkListener( final LegacyUuidPanel owner )
    {
        this.owner = owner;
    }
}
