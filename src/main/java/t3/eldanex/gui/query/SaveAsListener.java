/*
 * Selection listener that pastes a script into the editor and marks the editor modified only when
 * pasteScript reports success.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveAsListener extends SelectionAdapter {

    final AggregationEditor owner;

    SaveAsListener(AggregationEditor owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (owner.pasteScript()) {
            owner.setModified(true);
        }
    }

}
