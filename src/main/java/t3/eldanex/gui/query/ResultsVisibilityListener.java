/*
 * Selection listener that appends a stage at the end of the editor's pipeline by calling
 * addStageAtEnd with true on every selection.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResultsVisibilityListener extends SelectionAdapter {

    final AggregationEditor owner;

    ResultsVisibilityListener(AggregationEditor owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addStageAtEnd(true);
    }

}
