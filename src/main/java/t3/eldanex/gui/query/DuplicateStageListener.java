/*
 * Selection listener bound at creation to one editor and one stage. Each selection asks the editor
 * to duplicate that fixed stage.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DuplicateStageListener extends SelectionAdapter {

    final AggregationEditor owner;

    final AggregationStage stage;

    DuplicateStageListener(AggregationEditor owner, AggregationStage stage) {
        this.owner = owner;
        this.stage = stage;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.duplicateStage(stage);
    }

}
