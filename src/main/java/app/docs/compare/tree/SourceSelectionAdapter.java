/*
 * Selection listener that tells the controller to select the source side each time the widget is
 * selected; the event carries nothing used here.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.sync.Side;

class SourceSelectionAdapter extends SelectionAdapter {

    final ComparisonController owner;


    SourceSelectionAdapter( ComparisonController owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        owner.selectSide( Side.SOURCE );
    }

}
