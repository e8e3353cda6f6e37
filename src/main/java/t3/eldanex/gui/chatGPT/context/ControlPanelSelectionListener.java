/*
 * Selection listener that opens the given panel's settings whenever its widget is selected,
 * ignoring the event details.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ControlPanelSelectionListener extends SelectionAdapter {
    final AiHelpComposite panel;

    ControlPanelSelectionListener(AiHelpComposite panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.openSettings();
    }
}
