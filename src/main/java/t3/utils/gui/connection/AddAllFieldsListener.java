package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Add All Fields" of the add-all menu: adds every discovered field, nested ones included.
 */
class AddAllFieldsListener extends SelectionAdapter {
    final AddAllListener menuOwner;

    AddAllFieldsListener(AddAllListener menuOwner) {
        this.menuOwner = menuOwner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The dialog does the adding. This listener only ties the menu item to it.
        menuOwner.dialog.addAllFields(false);
    }
}
