/*
 * Creates a hidden panel in the popup shell, placed just above a given reference control, and
 * shows or hides it on demand. Each visibility change also flips the panel's GridData exclude
 * flag, so a hidden bar takes no layout space, and then lays the parent out again so neighbouring
 * controls move to fill or make room.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.PanelComposite;
import t3.utils.swt.SwtUtils;

final class CollapsibleBar {

    private final PanelComposite panel;

    CollapsibleBar(Composite popupShell, Control reference) {
        panel = new PanelComposite(popupShell, SWT.NONE, false, false, null);
        panel.setLayoutData(
                GridDataBuilder.create()
                        .align(SWT.FILL, SWT.CENTER)
                        .grab(true, false)
                        .exclude(true)
                        .build());
        panel.setVisible(false);
        // Puts the panel before the reference in its parent's child order, which is the order a
        // grid layout places children in.
        panel.moveAbove(reference);
    }

    void setVisible(boolean visible) {
        if (SwtUtils.isNullOrDisposed(panel)) {
            return;
        }
        panel.setVisible(visible);
        // If exclude stayed set, a visible panel would still be skipped by the grid layout and
        // given no space.
        applyExclude(visible);
        relayoutParent();
    }

    private void applyExclude(boolean visible) {
        Object layoutData = panel.getLayoutData();
        if (layoutData instanceof GridData gd) {
            gd.exclude = !visible;
        }
    }

    private void relayoutParent() {
        Composite parent = panel.getParent();
        if (!SwtUtils.isNullOrDisposed(parent)) {
            parent.layout(true, true);
        }
    }
}
