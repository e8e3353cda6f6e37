package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Add Leaf Fields Only" of the add-all menu: adds the discovered fields that hold a value, at any
 * depth, and leaves out their parent documents and arrays.
 */
class AddLeafFieldsListener extends SelectionAdapter {
    final AddAllListener menuOwner;

    AddLeafFieldsListener(AddAllListener menuOwner) {
        this.menuOwner = menuOwner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        FieldChooserDialog dialog = menuOwner.dialog;
        // Leaves are appended after the fields already chosen. Duplicates are not filtered here.
        dialog.chosenFields.addAll(dialog.source.getLeaves());
        // Setting the same list as input again makes the viewer show the additions.
        dialog.chosenViewer.setInput(dialog.chosenFields);
    }
}
