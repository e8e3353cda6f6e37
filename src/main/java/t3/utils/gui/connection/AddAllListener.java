/*
 * Builds and shows a pop-up menu of three ways to add fields each time the anchor button is
 * selected. Each menu item gets its own listener that holds a reference back to this object, and
 * those listeners reach the FieldChooserDialog through its dialog field.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.swt.SwtUtils;

/**
 * Shows the menu of "add all" options at the anchor button.
 */
class AddAllListener extends SelectionAdapter {

    final Composite composite;
    final Button anchorButton;
    /**
     * Package-visible so the item listeners can call into the dialog, as TopLevelFieldsListener
     * does with addAllDiscovered.
     */
    final FieldChooserDialog dialog;

    AddAllListener(FieldChooserDialog dialog, Composite composite, Button anchorButton) {
        this.dialog = dialog;
        this.composite = composite;
        this.anchorButton = anchorButton;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A fresh menu is built on every click, so no items or listeners carry over from one
        // opening to the next.
        Menu addAllMenu = new Menu(this.dialog.getShell(), SWT.POP_UP);
        SwtUtils.attachMenu(composite, addAllMenu);
        MenuItem addAll = new MenuItem(addAllMenu, SWT.PUSH);
        // The ampersand marks the mnemonic letter of the item.
        addAll.setText("&Add All Fields");
        addAll.addSelectionListener(new AddAllFieldsListener(this));
        MenuItem addLeaves = new MenuItem(addAllMenu, SWT.PUSH);
        addLeaves.setText("Add &Leaf Fields Only (omit parent fields)");
        addLeaves.addSelectionListener(new AddLeafFieldsListener(this));
        MenuItem addTopLevelFields = new MenuItem(addAllMenu, SWT.PUSH);
        addTopLevelFields.setText("Add &Top-Level Fields Only");
        addTopLevelFields.addSelectionListener(new TopLevelFieldsListener(this));
        // The button location is converted with toDisplay so the pop-up gets screen coordinates;
        // setVisible then shows it.
        addAllMenu.setLocation(anchorButton.toDisplay(anchorButton.getLocation().x, anchorButton
                .getLocation().y));
        addAllMenu.setVisible(true);
    }
}
