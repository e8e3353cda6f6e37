/*
 * Selection listener that switches a non-null stage between enabled and disabled through the
 * editor reached from the menu builder's context. It reads the stage's current state at selection
 * time.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleStageListener extends SelectionAdapter {

    final AggregationStage stage;

    final StageContextMenuBuilder panelHolder;

    ToggleStageListener(StageContextMenuBuilder panelHolder, AggregationStage stage) {
        this.panelHolder = panelHolder;
        this.stage = stage;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (stage != null) {
            panelHolder.context.editor.setStageEnabled(stage, !stage.isEnabled());
        }
    }

}
