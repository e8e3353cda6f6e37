/*
 * When selected, hands the stage fixed at construction to the editor reached through the menu
 * builder's shared context, which opens it for editing.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditStageListener extends SelectionAdapter {
    final AggregationStage stage;
    final StageContextMenuBuilder panelHolder;

    EditStageListener(StageContextMenuBuilder panelHolder, AggregationStage stage) {
        this.panelHolder = panelHolder;
        this.stage = stage;
    }

    /**
     * Opens the stage's text in the edit dialog.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // Without a stage the selection is simply ignored.
        if (stage != null) {
            panelHolder.context.editor.editStage(stage);
        }
    }
}
