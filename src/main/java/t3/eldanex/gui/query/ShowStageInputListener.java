package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowStageInputListener extends SelectionAdapter {
    final AggregationStage stage;
    final StageContextMenuBuilder panelHolder;

    ShowStageInputListener(StageContextMenuBuilder panelHolder, AggregationStage stage) {
        this.panelHolder = panelHolder;
        this.stage = stage;
    }

    /**
     * A null stage is ignored. The index is read at click time, so the input shown follows the stage's current position.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (stage != null) {
            panelHolder.context.editor.showStageInput(stage.getIndex());
        }
    }
}
