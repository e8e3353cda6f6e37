/*
 * Runs the shared PresetCommand instance through the editor's commands object whenever the widget
 * is selected; the selection event's contents are not used.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.PresetCommand;

class PresetSelectionAdapter extends SelectionAdapter {
    final MaskingRuleEditor owner;

    PresetSelectionAdapter(final MaskingRuleEditor ownerParam) {
        this.owner = ownerParam;
    }

    @Override
    public void widgetSelected(final SelectionEvent eventSnapshot) {
        this.owner.commands.execute(PresetCommand.INSTANCE);
    }
}
