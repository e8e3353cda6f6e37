/*
 * Builds the widgets for one auto-embed field entry and splits them across two parents. The field
 * combo, model combo, read-only text path and remove button go into `parent`, while a composite in
 * `rowParent` holds the "Field N" label and the dimensions, similarity and quantization combos.
 * buildConfig reads the current widget state into an AutoEmbedField, and showErrors routes one
 * ValidationError to the decorator that matches its kind. The remove button's enabled state is the
 * AND of two flags; setRowEnabled and setFieldNumber each update one flag and then recompute it.
 * dispose removes every widget the constructor created, including the toolbar that holds the
 * remove button.
 */
package app.searchindex.ui;

import static t3.utils.swt.GridDataBuilder.gridData;
import static t3.utils.swt.GridLayoutBuilder.gridLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.mongodb.gui.completion.ComboAutoComplete;
import app.vectorsearch.AutoEmbedField;
import app.vectorsearch.IndexErrorCode;
import app.vectorsearch.QuantizationType;
import app.vectorsearch.SimilarityFunction;
import t3.searchindex.EmbeddingModels;
import app.vectorsearch.ValidationError;
import app.vectorsearch.VectorIndexSpec;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/** Single auto-embed row: field path, model, dimensions, similarity, and optional remove button. */
final class AutoEmbedFieldRow {

    static final int DROP_DOWN_STYLE = SWT.DROP_DOWN;
    /**
     * First entry of the dimensions and similarity combos; selecting it (index 0) makes
     * selectedDimensions and selectedSimilarity return null.
     */
    private static final String DEFAULT_LABEL = "Default";
    private static final String EMBED_FIELD_TOOLTIP = "Document field whose text MongoDB embeds automatically";
    private static final int FIELD_WIDTH = 100;

    private final Combo fieldCombo;
    private final Combo modelCombo;
    private final Text textPathText;
    private final ToolItem removeItem;
    private final Composite fieldRow;
    private final Label fieldNumberLabel;
    private final Combo dimensionsCombo;
    private final Combo similarityCombo;
    private final Combo quantizationCombo;
    private final FieldErrorDecorator fieldErrorHint;
    private final FieldErrorDecorator modelErrorHint;
    private final FieldErrorDecorator dimensionsErrorHint;

    /**
     * Set after the first non-empty suggestion list is applied, so later calls neither add
     * duplicate items nor attach a second ComboAutoComplete.
     */
    private boolean suggestionsLoaded;
    /**
     * Combined with removable in updateRemoveEnabled; keeping it lets setFieldNumber recompute the
     * button state without re-enabling a disabled row.
     */
    private boolean enabledFlag = true;
    private boolean removable;

    /**
     * Widgets are added to `parent` in creation order (field, model, text path, remove toolbar),
     * which fixes their column order in that parent's layout; the remove callback receives this
     * row so the owner can tell which row to drop.
     */
    AutoEmbedFieldRow(final Composite parent, final Composite rowParent, final FormFieldFactory factory,
            final Consumer<AutoEmbedFieldRow> onRemove) {
        fieldCombo = factory.combo(parent, List.of(), "");
        fieldCombo.setToolTipText(EMBED_FIELD_TOOLTIP);
        fieldCombo.setLayoutData(fieldGridData());

        fieldErrorHint = FieldErrorDecorator.forControl(fieldCombo);

        modelCombo = factory.combo(parent, EmbeddingModels.EMBEDDING_MODELS, "voyage-4");
        modelCombo.setLayoutData(fieldGridData());
        modelErrorHint = FieldErrorDecorator.forControl(modelCombo);

        // Fixed, read-only "text" value; buildConfig does not read it.
        textPathText = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
        textPathText.setText("text");
        textPathText.setLayoutData(fieldGridData());

        removeItem = createRemoveItem(parent, () -> onRemove.accept(this));

        fieldRow = new Composite(rowParent, SWT.NONE);
        fieldRow.setLayout(gridLayout().spacing(0, 8).buildLayout());
        fieldRow.setLayoutData(gridData().grab(true, false).buildData());

        fieldNumberLabel = new Label(fieldRow, SWT.NONE);

        Composite formSection = LayoutHelpers.createFormSection(fieldRow);
        // Initial index 0 selects the Default entry, so dimensions stay null in buildConfig until
        // the user picks a number.
        dimensionsCombo = factory.comboWithLabel(formSection, "Dimensions", dimensionOptions(), 0);
        dimensionsErrorHint = FieldErrorDecorator.forControl(dimensionsCombo);

        similarityCombo = factory.comboWithLabel(formSection, "Similarity", similarityOptions(), 0);
        // This list has no Default entry, so a combo index equals the enum ordinal, and the
        // initial selection is QuantizationType.DEFAULT's ordinal.
        quantizationCombo = factory.comboWithLabel(formSection, "Quantization",
                Arrays.stream(QuantizationType.values()).map(QuantizationType::getDisplayName).toList(),
                QuantizationType.DEFAULT.ordinal());
        // Starts with the number label hidden and the remove button disabled until the owner
        // renumbers the row.
        setFieldNumber(1, false);
    }

    /**
     * Field path and model are taken verbatim from the combo text; dimensions and similarity are
     * null when Default is chosen.
     */
    AutoEmbedField buildConfig() {
        return new AutoEmbedField(fieldCombo.getText(), modelCombo.getText(),
                selectedDimensions(), selectedSimilarity(), selectedQuantization());
    }

    /**
     * Loads suggestions at most once; an empty list, a disposed combo or an earlier load makes
     * this a no-op.
     */
    void setSuggestions(final List<String> suggestions) {
        if (!shouldLoadSuggestions(suggestions)) {
            return;
        }
        suggestions.forEach(fieldCombo::add);
        new ComboAutoComplete(fieldCombo, suggestions.toArray(new String[0]));
        suggestionsLoaded = true;
    }

    private boolean shouldLoadSuggestions(final List<String> suggestions) {
        return !suggestionsLoaded && !suggestions.isEmpty() && !SwtUtils.isDisposed(fieldCombo);
    }

    /**
     * The field combo shows TEXT_PATH errors; every decorator whose kind does not match, or all of
     * them when err is null, gets a null message.
     */
    void showErrors(final ValidationError err, final boolean live) {
        fieldErrorHint.showMessage(messageFor(err, IndexErrorCode.TEXT_PATH), live);
        modelErrorHint.showMessage(messageFor(err, IndexErrorCode.MODEL), live);
        dimensionsErrorHint.showMessage(messageFor(err, IndexErrorCode.DIMENSIONS), live);
    }

    /**
     * showRemove drives both the label's visibility and whether the row may be removed, so a row
     * shown without a number cannot be removed either.
     */
    void setFieldNumber(final int number, final boolean showRemove) {
        setVisibleWithLayout(fieldNumberLabel, showRemove);
        fieldNumberLabel.setText("Field " + number);
        removable = showRemove;
        updateRemoveEnabled();
    }

    /**
     * Returns early once the combo is disposed; the read-only text path is left as it is.
     */
    void setRowEnabled(final boolean enabled) {
        if (SwtUtils.isDisposed(fieldCombo)) {
            return;
        }
        enabledFlag = enabled;
        fieldCombo.setEnabled(enabled);
        modelCombo.setEnabled(enabled);
        dimensionsCombo.setEnabled(enabled);
        similarityCombo.setEnabled(enabled);
        quantizationCombo.setEnabled(enabled);
        updateRemoveEnabled();
    }

    /**
     * Each widget in `parent` is disposed on its own because it shares that parent with other
     * rows; the remove item is removed by disposing its toolbar.
     */
    void dispose() {
        fieldCombo.dispose();
        modelCombo.dispose();
        textPathText.dispose();
        removeItem.getParent().dispose();
        fieldRow.dispose();
    }

    private void updateRemoveEnabled() {
        removeItem.setEnabled(enabledFlag && removable);
    }

    private static GridData fieldGridData() {
        return gridData().grab(true, false).hint(FIELD_WIDTH, SWT.DEFAULT).buildData();
    }

    /**
     * Replaces the control's layout data and excludes it while hidden, so the hidden label takes
     * no space in the grid.
     */
    private static void setVisibleWithLayout(final Control control, final boolean visible) {
        control.setVisible(visible);
        control.setLayoutData(gridData().grab(true, false).exclude(!visible).buildData());
    }

    private static ToolItem createRemoveItem(final Composite parent, final Runnable onRemove) {
        ToolBar bar = (ToolBar) ToolBarFinder.DEFAULT.create(parent);
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setImage(IconRegistry.getImage(IconKey.Delete));
        item.setToolTipText("Remove this auto-embed field");
        item.addListener(SWT.Selection, event -> onRemove.run());
        return item;
    }

    /**
     * Returns null unless err is non-null and of the requested kind.
     */
    private static String messageFor(final ValidationError err, final IndexErrorCode kind) {
        return err != null && err.getKind() == kind ? err.getMessage() : null;
    }

    private Integer selectedDimensions() {
        int index = dimensionsCombo.getSelectionIndex();
        // Shifts by one for the Default entry: index 2 gives ALLOWED_DIMENSIONS.get(1), and index
        // 0 or -1 (no selection) gives null.
        return index <= 0 ? null : VectorIndexSpec.ALLOWED_DIMENSIONS.get(index - 1);
    }

    private SimilarityFunction selectedSimilarity() {
        int index = similarityCombo.getSelectionIndex();
        // Same offset as dimensions: index 1 maps to SimilarityFunction.values()[0].
        return index <= 0 ? null : SimilarityFunction.values()[index - 1];
    }

    private QuantizationType selectedQuantization() {
        int index = quantizationCombo.getSelectionIndex();
        // No offset here; an index of -1 (nothing selected) falls back to
        // QuantizationType.DEFAULT.
        return index < 0 ? QuantizationType.DEFAULT : QuantizationType.values()[index];
    }

    /**
     * Items follow ALLOWED_DIMENSIONS order after the Default entry, which selectedDimensions
     * relies on when it maps the index back.
     */
    private static List<String> dimensionOptions() {
        List<String> values = new ArrayList<>();
        values.add(DEFAULT_LABEL);
        VectorIndexSpec.ALLOWED_DIMENSIONS.forEach(dim -> values.add(String.valueOf(dim)));
        return values;
    }

    private static List<String> similarityOptions() {
        List<String> values = new ArrayList<>();
        values.add(DEFAULT_LABEL);
        Arrays.stream(SimilarityFunction.values())
                .map(SimilarityFunction::getDisplayName)
                .forEach(values::add);
        return values;
    }
}
