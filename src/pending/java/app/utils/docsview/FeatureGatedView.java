package app.utils.docsview;

import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import app.utils.DocsOptions;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.connection.MongoConnection;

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
                                MongoConnection connection, Feature appFeature) {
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
                                MongoConnection connection,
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
    protected void openDialog(DialogMode mode) {
        if (checkFeatureAccess()) {
            super.openDialog(mode);
        }
    }

    @Override
    public void refresh() {
        if (checkFeatureAccess()) {
            super.refresh();
        }
    }

    @Override
    public void addKey() {
        if (checkFeatureAccess()) {
            super.addKey();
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
    public void deleteDocuments(boolean singleDocument) {
        if (checkFeatureAccess()) {
            super.deleteDocuments(singleDocument);
        }
    }

    @Override
    public void updateDocuments(boolean singleDocument) {
        if (checkFeatureAccess()) {
            super.updateDocuments(singleDocument);
        }
    }

    @Override
    public void viewDocument(boolean json) {
        if (checkFeatureAccess()) {
            super.viewDocument(json);
        }
    }

    @Override
    public void addValue() {
        if (checkFeatureAccess()) {
            super.addValue();
        }
    }

    @Override
    public void addElement() {
        if (checkFeatureAccess()) {
            super.addElement();
        }
    }

    @Override
    public void removeElement() {
        if (checkFeatureAccess()) {
            super.removeElement();
        }
    }

    @Override
    public void insertDocument() {
        if (checkFeatureAccess()) {
            super.insertDocument();
        }
    }

    @Override
    public void cloneDocument() {
        if (checkFeatureAccess()) {
            super.cloneDocument();
        }
    }

    @Override
    public void clearValue() {
        if (checkFeatureAccess()) {
            super.clearValue();
        }
    }

    @Override
    public void changeType() {
        if (checkFeatureAccess()) {
            super.changeType();
        }
    }

    @Override
    public void duplicateDocument() {
        if (checkFeatureAccess()) {
            super.duplicateDocument();
        }
    }

    @Override
    public void applyToSelection(Function clickReader) {
        if (checkFeatureAccess()) {
            super.applyToSelection(clickReader);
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
