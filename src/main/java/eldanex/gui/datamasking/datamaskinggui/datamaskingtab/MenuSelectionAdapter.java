/*
 * Runs the shared MenuCommand instance through the editor's commands object when the widget is
 * selected, the same route the preset, reset and toolbar adapters use.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MenuCommand;

class MenuSelectionAdapter extends SelectionAdapter {
    final MaskingRuleEditor owner;

    MenuSelectionAdapter(final MaskingRuleEditor controllerCausa) {
        this.owner = controllerCausa;
    }

    @Override
    public void widgetSelected(final SelectionEvent eventSnapshot) {
        this.owner.commands.execute(MenuCommand.INSTANCE);
    }
}
