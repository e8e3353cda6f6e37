/*
 * Lets the user pick one of the IndexEntry templates and returns its rendered text. The left table
 * lists every IndexEntry value. Each selection change renders the selected template through the
 * supplied templateToText function into the preview editor, and enables or disables the Use
 * button. OK, from the button or a double-click, stores the rendered text in chosenText before
 * closing, and getChosenText exposes it; Cancel leaves it null. The first template is selected
 * while the area is built, so the preview starts filled.
 */
package app.searchindex.ui;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

import app.vectorsearch.IndexEntry;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;
import t3.utils.gui.connection.BaseDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/// Modal pipeline-templates picker: left pane lists the templates, right pane previews the selected
/// template's pipeline text.
final class TemplatePickerDialog extends BaseDialog {

    private static final String TITLE = "Pipeline Templates";
    private static final String USE_LABEL = "Use template";

    private static final int PREVIEW_ROW_HEIGHT = 12;
    /**
     * LIST_WEIGHT and PREVIEW_WEIGHT split the sash width between the table and the preview, 45 to
     * 55.
     */
    private static final int LIST_WEIGHT = 45;
    private static final int PREVIEW_WEIGHT = 55;

    /**
     * Every IndexEntry constant in declaration order. Element 0 is selected when the area is
     * built, so this list must not be empty.
     */
    private final List templates = Arrays.asList(IndexEntry.values());
    /**
     * Renders a template to its pipeline text. The same function feeds both the preview and the
     * chosen result, so what is previewed is what gets returned.
     */
    private final Function templateToText;
    private TableViewer templateViewer;
    private CodeEditor previewEditor;
    /**
     * Stays null unless okPressed runs with a template selected.
     */
    private String chosenText;

    TemplatePickerDialog(Shell parentShell, Function templateToText) {
        super(parentShell);
        this.templateToText = templateToText;
        setTitle(TITLE);
        centerWithSize(800, 420);
    }

    /// The chosen template's pipeline text once the dialog closed with OK, empty otherwise.
    Optional<String> getChosenText() {
        return Optional.ofNullable(chosenText);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        var area = (Composite) super.createDialogArea(parent);

        var content = new Composite(area, SWT.NONE);
        content.setLayout(GridLayoutBuilder.builder().margins(8, 8).build());
        content.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        var sash = new SashForm(content, SWT.HORIZONTAL);
        addTemplateTable(sash);
        addPreviewEditor(sash);
        sash.setWeights(LIST_WEIGHT, PREVIEW_WEIGHT);

        // The height hint is previewEditor.getLineCount() times PREVIEW_ROW_HEIGHT, passed through
        // linesToPixels. It has to run after addPreviewEditor, because previewEditor is null
        // before that.
        int lines = previewEditor.getLineCount() * PREVIEW_ROW_HEIGHT;
        sash.setLayoutData(GridDataBuilder.builder().grab(true, true)
                .hint(SWT.DEFAULT, SwtUtils.linesToPixels(lines))
                .build());

        // Selecting once both panes exist makes the selection listener fill the preview. The Use
        // button does not exist yet, so updateButtonState does nothing here and its state is set
        // later in createButtonsForButtonBar.
        selectFirstTemplate();
        return area;
    }

    private void addTemplateTable(Composite parent) {
        var tableParent = new Composite(parent, SWT.NONE);
        var columnLayout = new TableColumnLayout();
        tableParent.setLayout(columnLayout);

        var table = (Table) ToolBarFinder.TABLE.find(tableParent);
        table.setHeaderVisible(true);

        templateViewer = new TableViewer(table);
        // Enables JFace column tooltips so the cell label providers can show tooltip text.
        ColumnViewerToolTipSupport.enableFor(templateViewer);
        templateViewer.setContentProvider(ArrayContentProvider.getInstance());

        addColumn(columnLayout, "Template", (Function<IndexEntry, String>) IndexEntry::getName, 35);
        addColumn(columnLayout, "Description", (Function<IndexEntry, String>) IndexEntry::getDescription, 65);

        templateViewer.setInput(templates);
        templateViewer.addSelectionChangedListener(event -> onSelectionChanged());
        // A double-click takes the same path as the Use button, including its check that a
        // template is selected.
        templateViewer.addDoubleClickListener(event -> okPressed());
    }

    private void addColumn(TableColumnLayout columnLayout, String title, Function labelFunction, int weight) {
        var viewerColumn = new TableViewerColumn(templateViewer, SWT.NONE);
        viewerColumn.getColumn().setText(title);
        viewerColumn.setLabelProvider(new FunctionLabelProvider(this, labelFunction));
        columnLayout.setColumnData(viewerColumn.getColumn(), new ColumnWeightData(weight));
    }

    private void addPreviewEditor(Composite parent) {
        previewEditor = new CodeEditor(
                parent, SWT.BORDER, EditorLanguage.JAVA_JSON, 1025);
    }

    private void selectFirstTemplate() {
        templateViewer.setSelection(new StructuredSelection(templates.get(0)));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, USE_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Buttons are created after the dialog area, so the Use button's state is set here from
        // the selection already made.
        updateButtonState();
    }

    @Override
    protected void okPressed() {
        var template = selectedTemplate();
        // Without a selection nothing is stored and the dialog stays open.
        if (template == null) {
            return;
        }
        chosenText = (String) templateToText.apply(template);
        super.okPressed();
    }

    private void onSelectionChanged() {
        var template = selectedTemplate();
        // The preview changes only when a template is selected, so an empty selection keeps the
        // last preview text.
        if (template != null && !SwtUtils.isNullOrDisposed(previewEditor)) {
            previewEditor.setText((String) templateToText.apply(template));
        }
        updateButtonState();
    }

    private void updateButtonState() {
        // getButton returns null until the button bar is built, and the disposal check skips that
        // case.
        var useButton = getButton(IDialogConstants.OK_ID);
        if (!SwtUtils.isNullOrDisposed(useButton)) {
            useButton.setEnabled(selectedTemplate() != null);
        }
    }

    private IndexEntry selectedTemplate() {
        // templateViewer is null until addTemplateTable runs. A first element that is not an
        // IndexEntry is treated as no selection.
        if (templateViewer == null) {
            return null;
        }
        var selected = templateViewer.getStructuredSelection().getFirstElement();
        return selected instanceof IndexEntry ? (IndexEntry) selected : null;
    }
}
