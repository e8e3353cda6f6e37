/*
 * Activates the owning TabContext whenever the widget it listens to is selected; the event itself
 * is not read.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ForwardSelectionAdapter extends SelectionAdapter {
    final TabContext owner;

    ForwardSelectionAdapter(final TabContext host) {
        this.owner = host;
    }

    @Override
    public void widgetSelected(final SelectionEvent eventSnapshot) {
        this.owner.activate();
    }
}
