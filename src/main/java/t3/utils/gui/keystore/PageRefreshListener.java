/*
 * Asks the AppearancePanel to refresh its page whenever the attached widget is selected; the event
 * details are not used.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageRefreshListener extends SelectionAdapter
{
    final AppearancePanel page;

    @Override public void widgetSelected( final SelectionEvent e ) {
        page.refreshPage();
    }

    PageRefreshListener( final AppearancePanel page )
    {
        this.page = page;
    }
}
