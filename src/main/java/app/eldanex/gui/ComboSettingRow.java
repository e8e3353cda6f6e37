/*
 * Builds one label-and-combo row of the collation options dialog and keeps the combo in step with
 * the dialog's collationDoc. The options map holds the shown text as each key and the stored value
 * as each value. The keys become the combo items in the map's iteration order. A select listener
 * writes choices back, and a focus listener refreshes the row. A state listener, registered with
 * the dialog and also run once here, selects the entry that matches the document's current value.
 */
package app.eldanex.gui;

import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ToolBarFinder;

// Encapsulates a row on the collation combo box dialog.
final class ComboSettingRow {
    private final Label label;
    final Combo combo;
    final String key;
    final CollationOptionsComposite owner;

    ComboSettingRow(
            CollationOptionsComposite dialog,
            Composite parent,
            String labelText,
            String propertyName,
            Map options,
            String key) {
        this.owner = dialog;
        this.key = key;
        this.label = new Label(parent, SWT.NONE);
        this.label.setText(labelText);
        this.combo = (Combo) ToolBarFinder.COMBO.create(parent);
        GridData data = GridDataBuilder.createFill().grab(true, false).build();
        this.combo.setLayoutData(data);
        // Only the keys are added as items, so an item's text is the lookup key that the updateUI
        // step below maps back to a value.
        options.forEach((BiConsumer<String, Object>) (k, v) -> this.combo.add(k));

        ComboSelectListener selectionAdapter =
                new ComboSelectListener(this, dialog, options, propertyName);
        this.combo.addSelectionListener(selectionAdapter);

        this.combo.addFocusListener(
                new FocusRefreshListener(this, dialog));

        // Selects the entry matching the current value; rerun on state changes.
        Runnable updateUI =
                () -> {
                    Object value = this.owner.collationDoc.get(propertyName);

                    // The first option whose value equals the document's value gives the item
                    // text, and its position among the combo items is the index; when no option
                    // matches, index 0 selects the first entry, e.g. a null value with no null
                    // option shows the first item.
                    int selectIndex =
                            ((Map<String, Object>) options).entrySet().stream()
                                    .filter(entry -> Objects.equals(entry.getValue(), value))
                                    .map(Map.Entry::getKey)
                                    .findFirst()
                                    .map(t -> Lists.newArrayList(this.combo.getItems()).indexOf(t))
                                    .orElse(0);
                    this.combo.select(selectIndex);
                    // Passing the new selection through the same listener as a user choice keeps
                    // the document and the other rows consistent, so that listener must accept a
                    // null event.
                    selectionAdapter.widgetSelected(null);
                };
        dialog.stateListeners.add(updateUI);
        // Running it once here shows the current value right away, before any state change fires.
        updateUI.run();
    }

    void setEnabled(boolean enabled) {
        this.combo.setEnabled(enabled);
    }

    int getSelectedIndex() {
        return this.combo.getSelectionIndex();
    }
}
