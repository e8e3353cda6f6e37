/*
 * Selection listener that starts a run of the editor's entire pipeline through runEntirePipeline
 * each time the control is selected.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunPipelineListener extends SelectionAdapter {

    final AggregationEditor owner;

    RunPipelineListener(AggregationEditor owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.runEntirePipeline();
    }

}
