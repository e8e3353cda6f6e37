package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forces the table header to be redrawn each time the attached control is selected.
 */
class HeaderRefreshListener extends SelectionAdapter
{
    final TeamSharingPanel owner;

    @Override public void widgetSelected( final SelectionEvent e ) {
        // Hide and show the header again so the table redraws it
        owner.tableViewer.getTable().setHeaderVisible( false );
        // The order matters: ending with true leaves the header visible after every click.
        owner.tableViewer.getTable().setHeaderVisible( true );
    }

    HeaderRefreshListener( final TeamSharingPanel owner )
    {
        this.owner = owner;
    }
}
