package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command.UndoCommand;

/**
 * Runs the shared UndoCommand on the tab whenever the widget is selected.
 */
class UndoSelectionListener extends SelectionAdapter {
    final MaskingRuleEditor context;

    UndoSelectionListener(MaskingRuleEditor ctrl) {
        context = ctrl;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Every click sends the same shared UndoCommand.INSTANCE to the editor's commands.
        context.commands.execute(UndoCommand.INSTANCE);
    }
}
