/*
 * When selected, asks the editor reached through the menu builder's shared context to move the
 * stage fixed at construction toward the start of the pipeline.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MoveStageUpListener extends SelectionAdapter {
    final AggregationStage stage;
    final StageContextMenuBuilder panelHolder;

    MoveStageUpListener(StageContextMenuBuilder panelHolder, AggregationStage stage) {
        this.panelHolder = panelHolder;
        this.stage = stage;
    }

    /**
     * Swaps the stage with the one above it.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // A listener built with no stage ignores the selection instead of calling the editor.
        if (stage != null) {
            panelHolder.context.editor.moveStageUp(stage);
        }
    }
}
