/*
 * Creates three widgets directly in the parent: a "Field path" label, an editable path combo with
 * an error decorator, and a toolbar holding a remove button. A three-column parent grid therefore
 * lays out one row per instance. The remove button only hands this row to the owner's callback and
 * leaves the removal to the owner. getPath returns the raw combo text.
 */
package app.searchindex.ui;

import static t3.utils.swt.GridDataBuilder.gridData;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.mongodb.gui.completion.ComboAutoComplete;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.ToolBarFinder;

/** Single filter-field row: label, combo, and remove toolbar button. */
final class FilterFieldRow {

    private final Label fieldLabel;
    private final Combo pathCombo;
    private final ToolBar toolBar;
    private final ToolItem removeItem;
    private final FieldErrorDecorator errorHint;

    /**
     * `path` becomes the combo's initial text; onRemove is called with this row when the remove
     * button is selected.
     */
    FilterFieldRow(final Composite parent, final String path, final Consumer<FilterFieldRow> onRemove) {
        fieldLabel = new Label(parent, SWT.NONE);
        fieldLabel.setText("Field path");
        fieldLabel.setLayoutData(LayoutHelpers.labelGridData(SWT.CENTER));

        pathCombo = new Combo(parent, SWT.DROP_DOWN);
        pathCombo.setToolTipText("Type full path or select from list");
        pathCombo.setText(path);
        pathCombo.setLayoutData(gridData().grab(true, false).buildData());
        errorHint = FieldErrorDecorator.forControl(pathCombo);

        toolBar = (ToolBar) ToolBarFinder.DEFAULT.create(parent);
        removeItem = new ToolItem(toolBar, SWT.PUSH);
        removeItem.setImage(IconRegistry.getImage(IconKey.Delete));
        removeItem.setToolTipText("Remove this filter field");
        removeItem.addListener(SWT.Selection, event -> onRemove.accept(this));
    }

    /**
     * Registers a Modify listener on the combo that runs onChange for each text change.
     */
    void addModifyListener(final Runnable onChange) {
        pathCombo.addListener(SWT.Modify, event -> onChange.run());
    }

    String getPath() {
        return pathCombo.getText();
    }

    /**
     * Applies suggestions only when the list is non-empty and the combo has no items yet, so a
     * second call with a new list leaves the first list in place.
     */
    void setSuggestions(final List<String> suggestions) {
        if (suggestions.isEmpty() || pathCombo.getItemCount() > 0) {
            return;
        }
        suggestions.forEach(pathCombo::add);
        new ComboAutoComplete(pathCombo, suggestions.toArray(new String[0]));
    }

    /**
     * Passes message and flag straight to the decorator; the owner passes null for rows without an
     * error.
     */
    void showError(final String message, final boolean preserveText) {
        errorHint.showMessage(message, preserveText);
    }

    /**
     * The label is left enabled; only the combo and the remove button change.
     */
    void setRowEnabled(final boolean enabled) {
        pathCombo.setEnabled(enabled);
        removeItem.setEnabled(enabled);
    }

    /**
     * Disposing the toolbar also takes its remove item with it.
     */
    void dispose() {
        fieldLabel.dispose();
        toolBar.dispose();
        pathCombo.dispose();
    }
}
