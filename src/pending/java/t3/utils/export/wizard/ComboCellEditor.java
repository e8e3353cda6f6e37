/*
 * A read-only combo cell editor that opens its drop-down list as soon as it is activated.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

class ComboCellEditor extends ComboBoxViewerCellEditor {

    ComboCellEditor(Composite parent) {
        super(parent, SWT.READ_ONLY);
    }

    @Override
    public void activate() {
        super.activate();

        // Defaults to a no-op, so a control that is neither a Combo nor a CCombo gets no listener
        // and no expansion.
        Runnable expand = () -> {
        };

        WindowContext2 listener = new WindowContext2(this);

        if (getControl() instanceof Combo) {
            Combo combo = (Combo) getControl();
            combo.addSelectionListener(listener);
            expand = () -> combo.setListVisible(true);
        }
        else if (getControl() instanceof CCombo) {
            CCombo combo = (CCombo) getControl();
            combo.addSelectionListener(listener);
            expand = () -> combo.setListVisible(true);
        }

        // The expansion is queued to run later on the UI thread instead of running inside
        // activate.
        Display.getCurrent().asyncExec(expand);
    }

}
