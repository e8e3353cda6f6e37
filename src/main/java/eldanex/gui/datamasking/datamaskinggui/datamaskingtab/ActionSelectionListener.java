/*
 * Turns any selection of the widget it is attached to into running the shared ActionCommand
 * instance on the held TabContext; the event itself is not read.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command.ActionCommand;

class ActionSelectionListener extends SelectionAdapter {
    final TabContext tabKind;

    ActionSelectionListener(TabContext host) {
        tabKind = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tabKind.execute(ActionCommand.INSTANCE);
    }
}
