/*
 * Asks the editor's refresher to refresh whenever the widget is selected; unlike the command
 * adapters, this one does not go through the commands object.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionAdapter extends SelectionAdapter {
    final MaskingRuleEditor owner;

    RefreshSelectionAdapter(final MaskingRuleEditor ownerParam) {
        this.owner = ownerParam;
    }

    @Override
    public void widgetSelected(final SelectionEvent eventSnapshot) {
        this.owner.refresher.refresh();
    }
}
