/*
 * Composite that hosts the collapsible "Filter fields" section. The section contains an
 * empty-state label, a three-column composite that receives FilterFieldRow widgets, and an "Add
 * filter field" toolbar button in the section's action area. The rows list mirrors those widgets:
 * adding or removing a row updates the list, refreshes the empty label and the scroll layout, then
 * runs onChange. Suggestions are stored so that rows added later also receive them. Filter-path
 * errors are indexed over non-blank paths only, so showErrors maps that index back to a row
 * position.
 */
package app.searchindex.ui;

import static t3.utils.swt.GridDataBuilder.gridData;
import static t3.utils.swt.GridLayoutBuilder.gridLayout;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.vectorsearch.IndexErrorCode;
import app.vectorsearch.ValidationError;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/** Holds the "Filter fields" collapsible section and its row collection. */
final class FilterFieldsPanel extends Composite {

    private final Runnable onChange;
    private final Label emptyLabel;
    private final Composite rowsComposite;
    private final ToolItem addItem;

    private final List<FilterFieldRow> rows = new ArrayList<>();
    /**
     * Starts empty; FilterFieldRow ignores an empty list, so rows created before suggestions
     * arrive get them later through setSuggestions.
     */
    private List<String> suggestions = List.of();

    FilterFieldsPanel(final Composite parent, final Runnable onChange) {
        super(parent, SWT.NONE);
        this.onChange = onChange;
        setLayout(gridLayout().buildLayout());

        CollapsibleSection section = new CollapsibleSection(this, IndexTabSection.FILTER_FIELDS);
        section.setLayoutData(gridData().grab(true, false).buildData());

        emptyLabel = new Label(section.getBody(), SWT.NONE);
        emptyLabel.setText("No filter fields added (optional)");
        emptyLabel.setForeground(SearchIndexColors.secondaryTextColor());

        rowsComposite = new Composite(section.getBody(), SWT.NONE);
        rowsComposite.setLayout(gridLayout().columns(3).spacing(10, 8).buildLayout());
        rowsComposite.setLayoutData(gridData().grab(true, false).buildData());

        ToolBar bar = (ToolBar) ToolBarFinder.DEFAULT.create(section.getActionArea());
        addItem = new ToolItem(bar, SWT.PUSH);
        addItem.setImage(IconRegistry.getImage(IconKey.Add));
        addItem.setText("Add filter field");
        // The new row starts with an empty path; the layout is refreshed before listeners are told
        // about the change.
        addItem.addListener(SWT.Selection, event -> {
            addRow("");
            refreshLayout();
            onChange.run();
        });
        updateEmptyLabel();
    }

    /**
     * Returns every row's text in row order, including blank and untrimmed paths.
     */
    List<String> getPaths() {
        return rows.stream().map(FilterFieldRow::getPath).toList();
    }

    void setSuggestions(final List<String> suggestions) {
        this.suggestions = suggestions;
        rows.forEach(row -> row.setSuggestions(suggestions));
    }

    /**
     * Only the row matching the error's index gets its message; every other row gets null.
     */
    void showErrors(final ValidationError err, final boolean live) {
        int errorRow = err != null && err.getKind() == IndexErrorCode.FILTER_PATH
                ? visibleToRowIndex(err.getIndex())
                : -1;
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).showError(i == errorRow ? err.getMessage() : null, live);
        }
    }

    /**
     * Counts only rows with non-blank paths: for rows "a", "", "b", visible index 1 maps to row 2,
     * and an index beyond the count returns -1 so no row is marked.
     */
    private int visibleToRowIndex(final int visibleIndex) {
        int current = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPath().trim().isEmpty()) {
                continue;
            }
            if (current == visibleIndex) {
                return i;
            }
            current++;
        }
        return -1;
    }

    void setRowsEnabled(final boolean enabled) {
        // Returns early on a disposed panel so the row widgets are not touched after disposal.
        if (SwtUtils.isDisposed(this)) {
            return;
        }
        rows.forEach(row -> row.setRowEnabled(enabled));
        addItem.setEnabled(enabled);
    }

    private void addRow(final String path) {
        // Passes removeRow as the row's callback so its remove button detaches it from this panel.
        FilterFieldRow row = new FilterFieldRow(rowsComposite, path, this::removeRow);
        row.setSuggestions(suggestions);
        row.addModifyListener(onChange);
        rows.add(row);
    }

    /**
     * Removes the row from the list and disposes it first, so onChange sees the updated getPaths.
     */
    private void removeRow(final FilterFieldRow row) {
        detachRow(row);
        refreshLayout();
        onChange.run();
    }

    private void detachRow(final FilterFieldRow row) {
        rows.remove(row);
        row.dispose();
    }

    private void refreshLayout() {
        updateEmptyLabel();
        LayoutHelpers.relayoutScroll(this);
    }

    /**
     * Shows the label only while there are no rows and excludes it from the layout otherwise; the
     * indent lines it up with the section's icon.
     */
    private void updateEmptyLabel() {
        emptyLabel.setVisible(rows.isEmpty());
        emptyLabel.setLayoutData(gridData()
                .indent(CollapsibleSection.iconIndent(IndexTabSection.FILTER_FIELDS), 0)
                .exclude(!rows.isEmpty())
                .buildData());
    }
}
