package app.utils.docsview;

import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import app.utils.DocsOptions;
import app.utils.Feature;
import app.utils.PermissionChecker;

/**
 * A DocsPanel subclass that gates operations behind a feature check via PermissionChecker.
 */
public abstract class FeatureGatedView extends DocsPanel {

    /**
     * Null means the view needs no feature and every check passes.
     */
    private final Feature appFeature;

    /**
     * Constructor with a required feature.
     *
     * @param parent the parent composite
     * @param style SWT style flags
     * @param connection the mongo connection
     * @param appFeature the feature required to use this view
     */
    protected FeatureGatedView(Composite parent, int style,
                                Object connection, Feature appFeature) {
        super(parent, style, connection);
        this.appFeature = appFeature;
    }

    /**
     * Constructor with a required feature.
     *
     * @param parent the parent composite
     * @param style SWT style flags
     * @param connection the mongo connection
     * @param docsOpts the docs options
     * @param appFeature the feature required to use this view
     */
    protected FeatureGatedView(Composite parent, int style,
                                Object connection,
                                DocsOptions docsOpts, Feature appFeature) {
        super(parent, style, connection, docsOpts);
        this.appFeature = appFeature;
    }

    /**
     * Checks if the required feature is available, using this view's shell.
     *
     * @return true if there is no required feature or the check passes
     */
    protected boolean checkFeatureAccess() {
        // No required feature: every operation goes through without asking the checker.
        if (appFeature == null) {
            return true;
        }
        // Uses the shell, so the checker may show a dialog to the user.
        return PermissionChecker.checkFeature(getShell(), appFeature);
    }

    /**
     * Checks if the feature is active, without a shell.
     *
     * @return true if the feature is currently available
     */
    protected boolean hasFeatureAccess() {
        if (appFeature == null) {
            return true;
        }
        // Asks without a shell, for checks that must not open any dialog.
        return PermissionChecker.hasFeature(appFeature);
    }


    @Override
    protected int displayPage(int p, int offset) {
        // Without access, no page is shown and 0 is returned instead.
        if (checkFeatureAccess()) {
            return super.displayPage(p, offset);
        }
        return 0;
    }

    @Override
    public void requestPage(int p, int offset) {
        if (checkFeatureAccess()) {
            super.requestPage(p, offset);
        }
    }

    @Override
    protected void countDocuments(DialogMode mode) {
        if (checkFeatureAccess()) {
            super.countDocuments(mode);
        }
    }

    @Override
    public void refresh() {
        if (checkFeatureAccess()) {
            super.refresh();
        }
    }

    @Override
    public void addField() {
        if (checkFeatureAccess()) {
            super.addField();
        }
    }

    @Override
    public void editValue() {
        if (checkFeatureAccess()) {
            super.editValue();
        }
    }

    @Override
    public void renameField() {
        if (checkFeatureAccess()) {
            super.renameField();
        }
    }

    @Override
    public void removeField() {
        if (checkFeatureAccess()) {
            super.removeField();
        }
    }

    @Override
    public void followReference() {
        if (checkFeatureAccess()) {
            super.followReference();
        }
    }

    @Override
    public void openRemoveDialog(boolean singleDocument) {
        if (checkFeatureAccess()) {
            super.openRemoveDialog(singleDocument);
        }
    }

    @Override
    public void openUpdateDialog(boolean singleDocument) {
        if (checkFeatureAccess()) {
            super.openUpdateDialog(singleDocument);
        }
    }

    @Override
    public void viewDocument() {
        if (checkFeatureAccess()) {
            super.viewDocument();
        }
    }

    @Override
    public void addNewValue() {
        if (checkFeatureAccess()) {
            super.addNewValue();
        }
    }

    @Override
    public void addElement() {
        if (checkFeatureAccess()) {
            super.addElement();
        }
    }

    @Override
    public void deleteSelectedItems() {
        if (checkFeatureAccess()) {
            super.deleteSelectedItems();
        }
    }

    @Override
    public void insertDocument() {
        if (checkFeatureAccess()) {
            super.insertDocument();
        }
    }

    @Override
    public void addColumn() {
        if (checkFeatureAccess()) {
            super.addColumn();
        }
    }

    @Override
    public void deleteDocument() {
        if (checkFeatureAccess()) {
            super.deleteDocument();
        }
    }

    @Override
    public void removeMultipleDocuments() {
        if (checkFeatureAccess()) {
            super.removeMultipleDocuments();
        }
    }

    @Override
    public void refreshDocument() {
        if (checkFeatureAccess()) {
            super.refreshDocument();
        }
    }

    @Override
    public void openJsonEditorWith(Function clickReader) {
        if (checkFeatureAccess()) {
            super.openJsonEditorWith(clickReader);
        }
    }

    @Override
    public void pasteDocuments() {
        if (checkFeatureAccess()) {
            super.pasteDocuments();
        }
    }

    @Override
    public void pasteJson() {
        if (checkFeatureAccess()) {
            super.pasteJson();
        }
    }
}
