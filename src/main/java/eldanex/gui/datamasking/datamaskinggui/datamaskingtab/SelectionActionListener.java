/*
 * Turns any selection of the widget into running the shared SelectionCommand instance on the held
 * TabContext; event details are not read.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command.SelectionCommand;

class SelectionActionListener extends SelectionAdapter {
    final TabContext tabKind;

    SelectionActionListener(TabContext host) {
        tabKind = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tabKind.execute(SelectionCommand.INSTANCE);
    }
}
