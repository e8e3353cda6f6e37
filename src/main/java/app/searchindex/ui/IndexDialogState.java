package app.searchindex.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.searchindex.IndexNameRegistry;
import t3.searchindex.SearchIndexLookup;
import app.vectorsearch.IndexDefinitionParser;
import app.vectorsearch.IndexErrorCode;
import app.vectorsearch.IndexSpec;
import app.vectorsearch.IndexValidator;
import app.vectorsearch.ValidationError;
import app.vectorsearch.VectorIndexSpec;
import app.utils.PlatformUtils;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.connection.BaseDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Dialog that collects one Vector Search index definition.
 *
 * <p>The form editor and the JSON editor share one stack: the form's
 * definition is validated by {@link SearchIndexLookup}, while the JSON text
 * is parsed through {@link IndexDefinitionParser}. This dialog wires the two
 * together and owns the layout, buttons and result listeners.</p>
 */
public final class IndexDialogState extends BaseDialog {

    private static final String TITLE = "Create Vector Search Index";
    private static final String CREATE_LABEL = "Create Index";

    private final IndexNameRegistry database;
    private final SearchIndexLookup definitionService;
    private final List<Consumer<IndexSpec>> listeners = new ArrayList<>();
    private IndexModeSwitcher modeSwitcher;
    private Composite stackHost;
    private StackLayout stackLayout;
    private IndexJsonPreviewPane formPanel;
    private IndexJsonEditor jsonPanel;
    private IndexEditor definitionModel;
    private MessageBanner messageArea;
    private Button createButton;
    private IndexEditorKind mode = IndexEditorKind.FORM;
    private boolean userEdited;

    /**
     * @param parentShell the parent shell of the dialog
     * @param database the database whose existing Search Index names the form must avoid
     */
    public IndexDialogState(Shell parentShell, IndexNameRegistry database) {
        // The dialog opens at 1100x640 and cannot shrink below a DPI-scaled 800x520.
        super(parentShell);
        this.database = database;
        // The validator gets the same registry, so form name checks see the database's existing
        // Search Index names.
        this.definitionService = new SearchIndexLookup(new IndexValidator(), this.database);
        setTitle(TITLE);
        centerWithSize(1100, 640);
        setMinimumSize(SwtUtils.scaleX(800), SwtUtils.scaleY(520));
    }

    /**
     * Builds the main dialog area: the mode switcher on the left and the
     * editor-selected stack on the right.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        // Horizontal split: mode switcher | active editor.
        Composite contentArea = new Composite(dialogArea, SWT.NONE);
        contentArea.setLayout(GridLayoutBuilder.create().columns(2).spacing(0, 0).build());
        contentArea.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        modeSwitcher = new IndexModeSwitcher(contentArea);
        modeSwitcher.getControl().setLayoutData(IndexModeSwitcher.layoutData());

        Composite editorArea = new Composite(contentArea, SWT.NONE);
        editorArea.setLayout(GridLayoutBuilder.create().spacing(0, 6).build());
        editorArea.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        // StackLayout keeps both editor and JSON editor in the tree so switching
        // modes does not dispose or recreate either implementation.
        createFormStack(editorArea);
        createMessageArea(editorArea);

        // Callbacks are wired only after both editors and the message banner exist, because every
        // handler touches them.
        modeSwitcher.setOnSelect(this::switchMode);
        formPanel.setOnTextChanged(this::markUserEdited);
        formPanel.setOnEditJson(this::showJsonMode);
        jsonPanel.setChangeListener(this::syncJsonInput);
        return dialogArea;
    }

    /**
     * Hosts the two peer independent editors in a shared {@link StackLayout}.
     */
    private void createFormStack(Composite parent) {
        // Both editors live for the dialog lifetime so switching modes only
        // changes the visible top control.
        stackHost = new Composite(parent, SWT.NONE);
        stackLayout = new StackLayout();
        stackHost.setLayout(stackLayout);
        stackHost.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        // The form starts with a name the registry reports as free, derived from "vector_index".
        formPanel = new IndexJsonPreviewPane(stackHost, database.nextAvailableName("vector_index"));
        definitionModel = formPanel.getIndexPane();
        jsonPanel = new IndexJsonEditor(stackHost);
        // The form is the first top control, matching the initial mode FORM and the rail's initial
        // highlight.
        stackLayout.topControl = formPanel;
    }

    /**
     * Creates the dedicated message line below the active editor.
     */
    private void createMessageArea(Composite parent) {
        Composite messageComposite = new Composite(parent, SWT.NONE);
        messageComposite.setLayout(GridLayoutBuilder.create().margins(16, 4).build());
        messageComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        messageArea = new MessageBanner(messageComposite, NotificationStyle.ERROR);
    }

    /**
     * Creates OK and Cancel buttons using the platform's standard ordering.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Windows convention puts OK before Cancel; other platforms reverse them.
        if (PlatformUtils.isWindows()) {
            createButton = createButton(parent, IDialogConstants.OK_ID, CREATE_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        } else {
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            createButton = createButton(parent, IDialogConstants.OK_ID, CREATE_LABEL, true);
        }
        // JFace builds the dialog area before the button bar, so the form model exists here.
        // Validating now sets the Create button's first enabled state.
        refreshState();
    }

    /**
     * Validates the active editor and publishes the generated definition.
     */
    @Override
    protected void okPressed() {
        // In JSON mode the JSON text alone is the source of the result, and the form model is not
        // consulted.
        if (mode == IndexEditorKind.JSON) {
            applyJsonInput();
            return;
        }
        VectorIndexSpec spec = definitionModel.buildIndex();
        Optional<ValidationError> error = definitionService.checkIndexName(spec);
        if (error.isPresent()) {
            // force makes the error visible even if the user has not edited anything yet.
            applyDefinition(error.get(), true);
            return;
        }
        closeWithResult(definitionService.getIndex(spec));
    }

    /**
     * Parse errors come back unchanged. A parsed definition whose name conflicts with an existing
     * index becomes a Left holding the conflict.
     */
    private Either parseJsonInput() {
        Either parsed = IndexDefinitionParser.parseIndexDefinition(jsonPanel.getText());
        if (parsed.isLeft()) {
            return parsed;
        }
        Optional<String> duplicate = database.findNameConflict(
                ((IndexSpec) parsed.getRight()).getName()
        );
        return duplicate
                .<Either>map(Left::new)
                .orElse(parsed);
    }

    private void applyJsonInput() {
        Either parsed = parseJsonInput();
        if (parsed.isLeft()) {
            jsonPanel.showValidation(parsed);
            return;
        }
        closeWithResult((IndexSpec) parsed.getRight());
    }

    /**
     * Applies the rail selection.
     */
    private void switchMode(IndexEditorKind newMode) {
        // Reselecting the active mode does nothing, so JSON text is not overwritten from the form.
        if (newMode == mode) return;
        if (newMode == IndexEditorKind.JSON) {
            showJsonMode();
        } else {
            showFormMode();
        }
    }

    /**
     * Converts the current typed form into JSON, then reveals and selects it.
     */
    private void showJsonMode() {
        // Each entry into JSON mode replaces the JSON text with the form's current definition.
        // JSON edits are never carried back to the form.
        jsonPanel.setText(formPanel.currentJson());
        // The mode must be JSON before syncJsonInput runs, since it ignores changes in any other
        // mode. This also keeps the setText change above from being validated early.
        showModePanel(IndexEditorKind.JSON, jsonPanel);
        messageArea.setMessage(null);
        syncJsonInput();
        jsonPanel.formatJson();
    }

    /**
     * Reveals the typed form without rebuilding its model.
     */
    private void showFormMode() {
        showModePanel(IndexEditorKind.FORM, formPanel);
        // Form validation decides the Create button again, because JSON validation may have
        // disabled it.
        refreshState();
    }

    /**
     * Updates selection state before revealing the supplied stack entry.
     */
    private void showModePanel(IndexEditorKind newMode, Control topControl) {
        this.mode = newMode;
        modeSwitcher.highlight(newMode);
        stackLayout.topControl = topControl;
        stackHost.layout();
    }

    /**
     * Revalidates the JSON editor as the user types.
     */
    private void syncJsonInput() {
        // Changes are ignored while the form is showing or after the editor is disposed.
        if (SwtUtils.isNullOrDisposed(jsonPanel) || mode != IndexEditorKind.JSON) return;
        Either parsed = parseJsonInput();
        jsonPanel.showValidation(parsed);
        setOkEnabled(parsed.isRight());
    }

    private void markUserEdited() {
        userEdited = true;
        refreshState();
    }

    /** Offers the field names (sampled from the collection) in the form's field lists, once the form exists. */
    public void setFieldSuggestions(List<String> fields) {
        if (!SwtUtils.isNullOrDisposed(definitionModel)) {
            definitionModel.setColumns(fields);
        }
    }

    /**
     * Revalidates the typed form and enables creation only for a complete index
     * with a valid, unique name.
     */
    private void refreshState() {
        // This is reached from createButtonsForButtonBar and the form's text listener. It does
        // nothing until the form model exists.
        if (SwtUtils.isNullOrDisposed(definitionModel)) return;
        ValidationError error = definitionService
                .checkIndexName(definitionModel.buildIndex())
                .orElse(null);
        setOkEnabled(error == null);
        applyDefinition(error, false);
    }

    private void applyDefinition(ValidationError error, boolean force) {
        definitionModel.setError(error, force);
        // Only OTHER errors use the banner; the form shows the rest inline. The banner stays quiet
        // until the user has edited or OK forces it, so a fresh dialog shows no error.
        boolean bannerError = error != null
                && error.getKind() == IndexErrorCode.OTHER
                && (userEdited || force);
        if (bannerError) messageArea.setMessage(error.getMessage());
        else messageArea.setMessage(null);
    }

    private void setOkEnabled(boolean enabled) {
        if (!SwtUtils.isNullOrDisposed(createButton)) createButton.setEnabled(enabled);
    }

    public void addCloseListener(Consumer<IndexSpec> listener) {
        listeners.add(listener);
    }

    /**
     * This does nothing before the dialog area is built.
     */
    void setFields(List fields) {
        if (SwtUtils.isNullOrDisposed(definitionModel)) return;
        definitionModel.setColumns(fields);
    }

    private void closeWithResult(IndexSpec spec) {
        // Editing and Create are disabled before listeners run, so the result is delivered once.
        // Listeners are called in registration order, then the dialog closes.
        definitionModel.setEditable(false);
        setOkEnabled(false);
        messageArea.setMessage(null);
        for (Consumer<IndexSpec> listener : listeners) {
            listener.accept(spec);
        }
        close();
    }
}
