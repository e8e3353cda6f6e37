package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddStageBeforeListener extends SelectionAdapter {
    final AggregationStage stage;
    final StageContextMenuBuilder panelHolder;

    AddStageBeforeListener(StageContextMenuBuilder panelHolder, AggregationStage stage) {
        this.panelHolder = panelHolder;
        this.stage = stage;
    }

    /**
     * The new stage takes the place of the stage, which moves one down.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // With no stage there is no position, so nothing is added. The index is read when the item
        // is chosen, so moves made since the menu was built count.
        if (stage != null) {
            panelHolder.context.editor.insertStage(stage.getIndex(), true);
        }
    }
}
