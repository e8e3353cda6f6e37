/*
 * Runs the shared RedoCommand instance through the editor's commands object whenever the widget is
 * selected; the selection event's contents are not used.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.RedoCommand;

class ToolbarSelectionAdapter extends SelectionAdapter {
    final MaskingRuleEditor owner;

    ToolbarSelectionAdapter(final MaskingRuleEditor controllerCausa) {
        this.owner = controllerCausa;
    }

    @Override
    public void widgetSelected(final SelectionEvent eventSnapshot) {
        this.owner.commands.execute(RedoCommand.INSTANCE);
    }
}
