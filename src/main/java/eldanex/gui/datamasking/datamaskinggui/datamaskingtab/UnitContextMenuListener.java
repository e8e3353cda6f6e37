/*
 * Rebuilds the unit table's context menu each time it opens, from the current selection. Groups
 * are separated by reset(): add units, then edit and remove, then enable and disable, then run;
 * MenuHelper.populate fills the menu at the end.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.ActionGroupBuilder;
import app.eldanex.gui.MenuHelper;
import app.utils.DocumentMessages;
import t3.utils.swt.SwtUtils;

class UnitContextMenuListener extends MenuAdapter {
    final Menu menu;
    final DataMaskingTab tab;

    UnitContextMenuListener(DataMaskingTab tab, Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // The menu may already be disposed when the event arrives; then there is nothing to
        // rebuild.
        if (SwtUtils.isDisposed(menu)) {
            return;
        }
        MenuHelper.clear(menu);

        List<DataMaskingUnit> list = tab.context.getSelectedUnits();
        int size = list.size();
        ActionGroupBuilder groupBuilder = new ActionGroupBuilder();
        boolean hasCurrent = tab.context.getCurrent() != null;
        final var tabContext = tab.context;
        // Add is always listed; its flag is whether the context has a current item.
        groupBuilder.addActionWithFlag(
                "&Add data masking units",
                hasCurrent,
                () -> tabContext.addUnits());
        groupBuilder.reset();


        if (!list.isEmpty()) {
            String x = "Edit selected " + DocumentMessages.pluralize("unit", size);
            groupBuilder.addSimpleAction(x, () -> tabContext.editSelectedUnits());

            String y = "&Remove data masking " + DocumentMessages.pluralize("unit", size);
            groupBuilder.addSimpleAction(y, () ->  tabContext.removeSelectedUnits());
        }
        groupBuilder.reset();

        // Enable appears when any selected unit is excluded and Disable when any is included, so a
        // mixed selection shows both; an empty list makes allMatch true and anyMatch false, so
        // neither appears.
        if (!list.stream().allMatch(DataMaskingUnit::isIncluded)) {
            String x = "&Enable " + DocumentMessages.pluralize("unit", size);
            // The lambdas capture this list, so they act on the units selected when the menu
            // opened.
            groupBuilder.addSimpleAction(x, () -> list.forEach(r -> r.setIncluded(true)));
        }
        if (list.stream().anyMatch(DataMaskingUnit::isIncluded)) {
            String x = "&Disable " + DocumentMessages.pluralize("unit", size);
            groupBuilder.addSimpleAction(x, () -> list.forEach(r -> r.setIncluded(false)));
        }
        groupBuilder.reset();

        if (size > 0) {
            String x = "Run selected " + DocumentMessages.pluralize("unit", size);
            groupBuilder.addSimpleAction(x, () -> tabContext.runSelectedUnits());
        }
        MenuHelper.populate(menu, groupBuilder);
    }
}
