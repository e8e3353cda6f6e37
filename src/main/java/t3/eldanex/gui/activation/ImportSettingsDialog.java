package t3.eldanex.gui.activation;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog wrapping ImportOptionsPanel; the result is readable through getSelectedCategories only
 * after OK.
 */
public class ImportSettingsDialog extends TrayDialog {

    private final Set initialCategories;
    private ImportOptionsPanel importPanel;

    /* Results: ------------------------------------------------------------------------ */

    private Set selectedCategories = EnumSet.noneOf(FeatureArea.class);

    /* ---------------------------------------------------------------------------------- */

    /**
     * Creates a new import settings dialog.
     *
     * @param parent    the parent shell; may be {@code null}
     * @param supported the features that have importable data
     */
    public ImportSettingsDialog(Shell parent, Set supported) {
        super(parent);
        // Copying into a fresh EnumSet also works when the set is empty, and the copy isolates
        // the dialog from later changes to the caller's set.
        this.initialCategories = EnumSet.noneOf(FeatureArea.class);
        this.initialCategories.addAll(supported);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Import Settings from Studio 3T Desktop");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        importPanel = new ImportOptionsPanel(area, initialCategories);
        importPanel.setChangeListener(this::updateImportButton);
        return area;
    }

    /* Setup Button Bar ---------------------------------------------------------------- */

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK button labelled "Import"
        createButton(parent, IDialogConstants.OK_ID, "Import", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Initial state: with nothing selected the Import button starts disabled.
        updateImportButton();
    }

    private void updateImportButton() {
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null && !ok.isDisposed()) { // the button bar may not exist yet
            ok.setEnabled(!ImportOptionsPanel.selectionOf(importPanel).isEmpty());
        }
    }

    /* On success ---------------------------------------------------------------------- */

    @Override
    protected void okPressed() { // capture settings
        // The selection is captured before super.okPressed closes the dialog and disposes the
        // panel; afterwards selectionOf would return empty.
        selectedCategories = ImportOptionsPanel.selectionOf(importPanel);
        super.okPressed();
    }

    /* Getters ------------------------------------------------------------------------ */

    public Set getSelectedCategories() {
        // This copy works even when the set is empty because the field is always an EnumSet; it
        // stays empty if the dialog was cancelled.
        return EnumSet.copyOf(selectedCategories);
    }

}
