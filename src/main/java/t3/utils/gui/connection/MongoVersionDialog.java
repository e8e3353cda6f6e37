/*
 * Asks the user to pick a MongoDB server version from a fixed list and exposes the pick with ".0"
 * appended. createDialogArea builds a wrapping message label and a two-column row holding a label
 * and a combo preset to a default entry. afterCreate sets the explanation text, and okPressed
 * records the chosen version before closing. Callers read getSelectedVersion after the dialog
 * returns.
 */
package t3.utils.gui.connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.LayoutFactory;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ToolBarFinder;

public class MongoVersionDialog extends AutoSizedDialog {

    private Label messageLabel;
    private final static String[] versions = {"3.0", "3.2", "3.4", "3.6", "4.0", "4.2", "4.4", "5.0"};
    /**
     * Index into versions; 6 preselects "4.4", and it must stay within the array's bounds when the
     * list changes.
     */
    private final static int defaultVersionIndex = 6;
    private Combo versionCombo;
    private String selectedVersion = "";

    public MongoVersionDialog(Shell parentShell, String title) {
        super(parentShell);
        this.setTitle(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        GridData compositeGridData = GridDataBuilder.fillDefaults()
                .align(SWT.FILL, SWT.FILL)
                .hint(500, 150)
                .grab(true, true)
                .create();

        composite.setLayoutData(compositeGridData);

        messageLabel = new Label(composite, SWT.WRAP);
        messageLabel.setLayoutData(GridDataBuilder.swtDefaults()
                .grab(true, true)
                .create());

        Composite versionComposite = new Composite(composite, SWT.NONE);
        GridData compositeGridDataApp = GridDataBuilder.swtDefaults()
                .grab(true, false)
                .create();
        versionComposite.setLayoutData(compositeGridDataApp);
        versionComposite.setLayout(LayoutFactory.columns(2));

        Label versionLabel = new Label(versionComposite, SWT.NONE);
        versionLabel.setText("MongoDB Version:");
        versionCombo = (Combo) ToolBarFinder.COMBO.create(versionComposite);
        versionCombo.setLayoutData(GridDataBuilder.swtDefaults()
                .grab(true, false)
                .create());
        // Items are added in array order, so combo indices match indices into versions.
        for (String s : versions)
            versionCombo.add(s);
        versionCombo.select(defaultVersionIndex);

        return composite;
    }

    @Override
    protected void afterCreate() {
        messageLabel.setText("We could not determine the version of the MongoDB server you are connected to.\n" +
                "Please select your server version.");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Add",
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // With no selection the dialog stays open and selectedVersion keeps its previous value.
        if (versionCombo.getSelectionIndex() < 0)
            return;
        // Example: "4.4" becomes "4.4.0".
        selectedVersion = versionCombo.getText() + ".0";
        super.okPressed();
    }

    /**
     * Empty string until OK succeeds with a selection.
     */
    public String getSelectedVersion() {
        return selectedVersion;
    }
}
