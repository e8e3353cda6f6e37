/*
 * When selected, asks the editor reached through the menu builder's shared context to move the
 * stage fixed at construction toward the end of the pipeline.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MoveStageDownListener extends SelectionAdapter {
    final AggregationStage stage;
    final StageContextMenuBuilder panelHolder;

    MoveStageDownListener(StageContextMenuBuilder panelHolder, AggregationStage stage) {
        this.panelHolder = panelHolder;
        this.stage = stage;
    }

    /**
     * Swaps the stage with the one below it.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // A listener built with no stage ignores the selection instead of calling the editor.
        if (stage != null) {
            panelHolder.context.editor.moveStageDown(stage);
        }
    }
}
