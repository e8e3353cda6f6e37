/*
 * Edits a list of autoEmbed field rows and assembles them into a VectorIndexSpec. Every row is
 * given the shared header panel, the advanced-settings panel, the editor model and a callback that
 * removes it. The toolbar button adds rows and each row's callback removes it; both paths relayout
 * the scroll area and then run onChange. Suggestions stored by setFields are pushed to existing
 * rows and to every later row. Validation results are routed to rows by list index.
 */
package app.searchindex.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.vectorsearch.ValidationError;
import app.vectorsearch.VectorIndexSpec;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

final class AutoEmbedFieldsEditor extends Composite {

    private final FormFieldFactory editorModel;
    private final Runnable onChange;

    private final Composite headerPanel;
    private final Composite advancedPanel;
    private final ToolItem addItem;

    /**
     * Rows in display order; a row's index here is what showResult compares with
     * ValidationError.getIndex and, plus one, the number renumberEditors shows.
     */
    private final List<AutoEmbedFieldRow> editors = new ArrayList<>();

    /**
     * Last suggestion list from setFields, empty until then; kept so rows added later receive the
     * same list.
     */
    private List fields = List.of();

    AutoEmbedFieldsEditor(Composite parent, FormFieldFactory editorModel, Runnable onChange) {
        super(parent, SWT.NONE);
        this.editorModel = editorModel;
        this.onChange = onChange;

        setLayout(GridLayoutBuilder.create().spacing(0, 12).build());

        CollapsibleSection autoEmbedSection = new CollapsibleSection(
                this,
                IndexTabSection.AUTO_EMBED_FIELDS
        );
        autoEmbedSection.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        // The header panel is passed to every row, together with the advanced panel, so all rows
        // share these two containers.
        headerPanel = createHeader(autoEmbedSection.getBody());
        // The add button goes into the toolbar found in the section's action area; the cast
        // requires that lookup to return a ToolBar.
        ToolBar addBar = (ToolBar) ToolBarFinder.INSTANCE.getToolBar(autoEmbedSection.getActionArea());
        addItem = new ToolItem(addBar, SWT.PUSH);
        addItem.setImage(IconRegistry.getImage(IconKey.Add));
        addItem.setText("Add autoEmbed field");
        // Order: add the row, relayout the scrolled area so the new row gets space, then notify
        // onChange.
        addItem.addListener(SWT.Selection, e -> {
            addEditor();
            LayoutHelpers.relayoutScroll(this);
            onChange.run();
        });

        CollapsibleSection advancedSection = new CollapsibleSection(
                this,
                IndexTabSection.ADVANCED_SETTINGS
        );
        advancedSection.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        advancedSection.addToggleButton(false);
        advancedPanel = advancedSection.getBody();

        // The editor opens with one row already present.
        addEditor();
    }

    /**
     * Field configs follow row order, so the spec's field at index i comes from row i; options are
     * passed through unchanged.
     */
    VectorIndexSpec buildValue(String name, List options) {
        return new VectorIndexSpec(
                name,
                editors.stream().map(AutoEmbedFieldRow::buildConfig).toList(),
                options
        );
    }

    void setFields(List fields) {
        this.fields = fields;
        editors.forEach(row -> row.setSuggestions(fields));
    }

    void setEditable(boolean editable) {
        if (SwtUtils.isNullOrDisposed(this)) return;
        editors.forEach(row -> row.setRowEnabled(editable));
        addItem.setEnabled(editable);
    }

    /**
     * Only the row whose index equals error.getIndex() receives the error; every other row gets
     * null, which replaces any error it showed before. Example: three rows and an error at index 1
     * give rows 0 and 2 null and row 1 the error; a null error clears all rows.
     */
    void showResult(ValidationError error, boolean forceEmpty) {
        for (int i = 0; i < editors.size(); i++) {
            editors.get(i).showErrors(
                    error != null && error.getIndex() == i ? error : null,
                    forceEmpty);
        }
    }

    /**
     * Builds a four-column header: a required "Text path" label, "Embedding model", "Modality",
     * and an empty label filling the fourth column.
     */
    private static Composite createHeader(Composite parent) {
        Composite headerPanel = new Composite(parent, SWT.NONE);
        headerPanel.setLayout(GridLayoutBuilder.create().columns(4).spacing(10, 8).build());
        headerPanel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        LayoutHelpers.createRequiredLabel(headerPanel, "Text path");
        new Label(headerPanel, SWT.NONE).setText("Embedding model");
        new Label(headerPanel, SWT.NONE).setText("Modality");
        new Label(headerPanel, SWT.NONE);
        return headerPanel;
    }

    private AutoEmbedFieldRow addEditor() {
        AutoEmbedFieldRow row = new AutoEmbedFieldRow(
                headerPanel,
                advancedPanel,
                editorModel,
                this::removeEditor
        );
        row.setSuggestions(fields);
        editors.add(row);
        // Renumbered after each add because numbering turns on once a second row exists.
        renumberEditors();
        return row;
    }

    /**
     * Order matters: the row leaves the list before renumbering and before onChange, so listeners
     * and buildValue see only the remaining rows.
     */
    private void removeEditor(AutoEmbedFieldRow row) {
        disposeEditor(row);
        renumberEditors();
        LayoutHelpers.relayoutScroll(this);
        onChange.run();
    }

    /**
     * The row is removed from the list before disposal, so buildValue, setEditable and showResult
     * never reach a disposed row.
     */
    private void disposeEditor(AutoEmbedFieldRow row) {
        editors.remove(row);
        row.dispose();
    }

    /**
     * Numbers are shown only with more than one row: two rows get 1 and 2 with numbered true,
     * while a single row gets 1 with numbered false.
     */
    private void renumberEditors() {
        boolean numbered = editors.size() > 1;
        for (int i = 0; i < editors.size(); i++) {
            editors.get(i).setFieldNumber(i + 1, numbered);
        }
    }
}
