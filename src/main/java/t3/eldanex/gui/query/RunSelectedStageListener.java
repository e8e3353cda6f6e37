/*
 * Selection listener that removes the panel's selected stage from the editor once the editor's
 * delete confirmation returns true. With no selected stage, or a declined confirmation, nothing
 * changes.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunSelectedStageListener extends SelectionAdapter {

    final AggregationEditorContext panel;

    RunSelectedStageListener(AggregationEditorContext panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        AggregationStage stage = panel.getSelectedStage();
        if (stage == null) {
            return;
        }
        if (panel.editor.confirmDeleteStage()) {
            panel.editor.removeStage(stage);
        }
    }

}
