package t3.utils.export.wizard;

import java.util.Arrays;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.CopyTaskContext;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.connman.wrapper.ConnectionFactory;
import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ValidationLabel;
import t3.utils.export.ValidationRules;
import t3.utils.export.run.ExportRunner;
import t3.utils.export.source.SourceConfiguration;
import t3.utils.export.task.sink.ListSink;

/**
 * The target of an export to another collection: connection, database and collection, what is
 * done with documents whose _id is taken, and the masking of the copied documents, with a preview of
 * a sample of the export's source (double-click the preview to read it again).
 */
class CollectionPage {

    final ExportPanel panel;
    final ConnectionCombo targetConnection;
    final Text databaseText;
    final Text collectionText;
    final Combo idPolicyCombo;
    /**
     * Built with the field, before the constructor body, so it exists when the masking section
     * below is created to edit it. One unit serves the page for its lifetime.
     */
    final DataMaskingUnit maskingUnit = DataMaskingUnit.create(new CopyTaskContext(null, null), "", "");
    final DocumentPreview previewViewer;
    final ValidationRules validator = new CollectionValidator(this);
    private final Label summary;
    private final ValidationLabel validation;

    /** The target connection (nothing is opened until it is used), database and collection; null until chosen. */
    ConnectionWrapper connection;
    String databaseName;
    String collectionName;

    CollectionPage(ExportPanel panel, Composite parent) {
        this.panel = panel;
        TransferEditor.label(parent, "Connection:");
        targetConnection = new ConnectionCombo(parent, false);
        // Any change of connection, database or collection recomputes the target, its summary and
        // its error.
        targetConnection.getControl().addListener(SWT.Selection, e -> targetChanged());
        TransferEditor.label(parent, "Database:");
        databaseText = new Text(parent, SWT.BORDER);
        databaseText.setLayoutData(new GridData(150, SWT.DEFAULT));
        databaseText.addModifyListener(e -> targetChanged());
        TransferEditor.label(parent, "Collection:");
        collectionText = new Text(parent, SWT.BORDER);
        collectionText.setLayoutData(new GridData(150, SWT.DEFAULT));
        collectionText.addModifyListener(e -> targetChanged());
        TransferEditor.label(parent, "Existing _id:");
        idPolicyCombo = new Combo(parent, SWT.READ_ONLY);
        idPolicyCombo.setItems(Arrays.stream(ExportIdPolicy.values()).map(ExportIdPolicy::toLongDescription).toArray(String[]::new));
        // The first policy is preselected, so the combo always holds a choice.
        idPolicyCombo.select(0);
        summary = new Label(parent, SWT.NONE);
        summary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
        validation = new ValidationLabel(parent, SWT.NONE);
        ((GridData) validation.getLayoutData()).horizontalSpan = 4;

        SashForm masking = new SashForm(parent, SWT.HORIZONTAL);
        GridData area = new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1);
        // The masking area has a fixed height of 190 and does not grow vertically.
        area.heightHint = 190;
        masking.setLayoutData(area);
        new MaskingSection(masking, maskingUnit);
        previewViewer = new DocumentPreview(masking, SWT.NONE);
        previewViewer.getTextControl().addMouseListener(new CollectionDoubleClickListener(this));
        // Run once so the summary or the error shows before anything is edited; this also calls
        // panel.markDirty().
        targetChanged();
    }

    /** The export's first source, whose documents the preview reads; null without one. */
    SourceConfiguration getSourceSettings() {
        return panel.getFirstSource();
    }

    /** Reads the preview's sample from the export's first source. */
    void runPrimaryAction() {
        // With no source there is nothing to sample, so the preview is emptied rather than left
        // showing an older sample.
        if (getSourceSettings() == null) {
            previewViewer.clear();
            return;
        }
        previewViewer.setBusy(true);
        ListSink sink = new ListSink();
        // A fresh spec is taken from the panel, so the sample follows the settings as they are at
        // the time of the request.
        ExportRunner runner = new ExportRunner(panel.toSpec());
        SampleReader.read(runner::previewSource, sink, new ExportTaskListener(this, sink));
    }

    /** Shows the target the fields name: the problem with it, or where the documents go. */
    void targetChanged() {
        UUID id = targetConnection.getSelectedId();
        // An id with no saved connection is treated like no selection: connection stays null.
        ConnectionSettings settings = id == null ? null : MongoConnectionManager.getInstance().findConnection(id);
        connection = settings == null ? null : ConnectionFactory.wrap(settings);
        // Blank fields become null, so "not chosen" is never an empty name. Others are trimmed,
        // e.g. " sales " gives "sales".
        databaseName = databaseText.getText().isBlank() ? null : databaseText.getText().trim();
        collectionName = collectionText.getText().isBlank() ? null : collectionText.getText().trim();
        String error = getValidationError();
        if (error == null) {
            validation.clear();
            // The secondary detail is appended only when present, as "primary, secondary".
            String detail = validator.getSecondaryDetail() == null ? validator.getPrimaryDetail()
                    : validator.getPrimaryDetail() + ", " + validator.getSecondaryDetail();
            // The source part and its arrow are left out when the export has no source.
            summary.setText((getSourceSettings() == null ? "" : validator.getSourceDescription() + "  \u2192  ")
                    + validator.getConnectionName() + " (" + detail + ") > "
                    + validator.getDatabaseName() + " > " + validator.getCollectionName());
        } else {
            summary.setText("");
            validation.show(error);
        }
        // Every target change, valid or not, marks the panel dirty.
        panel.markDirty();
    }

    /** Null when the target is complete and may be written to. */
    String getValidationError() {
        String error = validator.getValidationError();
        // Read-only is checked only once the other rules pass, so a missing field is reported
        // first.
        if (error == null && validator.isReadOnlyLocked()) {
            error = "The target connection is read-only";
        }
        return error;
    }
}
