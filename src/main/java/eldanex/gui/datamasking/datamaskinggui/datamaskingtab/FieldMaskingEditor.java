package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.datamasking.datamaskinggui.control.MaskingController;

/**
 * Edits the techniques of one field, a row per type the field holds. The technique chosen for the
 * row being edited shows in the live preview and waits to be applied: Enter applies it, Shift+Enter
 * or Apply applies those of every row, Escape or Cancel drops them.
 */
class FieldMaskingEditor extends Composite {

    final TableViewer types;
    final Combo techniqueCombo;
    final MaskingValuePanel preview;
    private final MaskingController controller = new MaskingController();
    /** The row being edited, or -1. */
    int editIndex = -1;
    /** The techniques chosen and not applied yet. */
    private final Map<FieldMasking, MaskingType> chosen = new IdentityHashMap<>();
    private MaskingMethod rules;
    private List<MaskingType> shownTechniques = List.of();

    FieldMaskingEditor(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(2, false));
        types = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        GridData typesData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        typesData.heightHint = 80;
        types.getTable().setLayoutData(typesData);
        types.setContentProvider(new UnitTreeContentProvider(this));
        types.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                FieldMasking masking = (FieldMasking) element;
                MaskingType technique = chosen.get(masking);
                // Only the first line of the description fits in a row. A chosen technique is
                // marked not applied until it is committed.
                return masking.getDescription().lines().findFirst().orElse("") + ": "
                        + (technique == null ? masking.getDisplayText() : technique.getDescription() + " (not applied)");
            }

            @Override
            public Image getImage(Object element) {
                return ((FieldMasking) element).getIcon();
            }
        });
        types.addSelectionChangedListener(e -> controller.handleEvent(MaskingEvent.SELECTION_CHANGED, selectedMasking().orElse(null)));
        KeyboardShortcutHandler keys = new KeyboardShortcutHandler(this);
        types.getTable().addKeyListener(keys);
        new Label(this, SWT.NONE).setText("Technique:");
        techniqueCombo = new Combo(this, SWT.READ_ONLY);
        techniqueCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        techniqueCombo.addListener(SWT.Selection, e -> controller.handleEvent(MaskingEvent.MASKING_CHANGED, null));
        techniqueCombo.addKeyListener(keys);
        new Label(this, SWT.NONE).setText("Preview:");
        preview = MaskingValuePanel.create(this, controller);
        // Events from the table, the technique list and the preview all reach onEvent through this
        // one controller.
        controller.addHandler((event, data) -> onEvent(event));
    }

    /** Shows the types of a field of the given rules, the first selected; choices not applied are dropped. */
    void show(MaskingMethod shown, MaskingVisitor field) {
        rules = shown;
        // Choices belong to the rows shown before, so they are dropped along with them.
        chosen.clear();
        editIndex = -1;
        types.setInput(field == null ? null : field.getFieldMaskings().toArray(new FieldMasking[0]));
        Object first = types.getElementAt(0);
        // Selecting the first row fills the technique list; an empty table selects nothing.
        types.setSelection(first == null ? StructuredSelection.EMPTY : new StructuredSelection(first));
    }

    /** Shows the rules again after they changed. */
    void refresh() {
        types.refresh();
        showTechniques();
    }

    Optional<FieldMasking> selectedMasking() {
        Object element = types.getStructuredSelection().getFirstElement();
        return element instanceof FieldMasking masking ? Optional.of(masking) : Optional.empty();
    }

    /** Edits the selected row: the technique list takes the keyboard. */
    void startEdit() {
        int index = types.getTable().getSelectionIndex();
        if (index >= 0) {
            // Focus moves to the technique list while the row stays selected.
            editIndex = index;
            techniqueCombo.setFocus();
        }
    }

    /** Applies the technique chosen for the row being edited. */
    void commitEdit() {
        FieldMasking masking = (FieldMasking) types.getElementAt(editIndex);
        editIndex = -1;
        MaskingType technique = chosen.remove(masking);
        if (technique != null) {
            // Goes through the rules for a single row, whereas commitAll sets every row directly
            // and then notifies once.
            rules.setTechnique(masking, technique);
        }
        types.getTable().setFocus();
    }

    /** Applies the techniques chosen for every row, as one change. */
    void commitAll() {
        editIndex = -1;
        // With nothing chosen, observers are not told, so nothing is redrawn.
        if (chosen.isEmpty()) {
            return;
        }
        // Sets each row's technique directly and then notifies once, so observers see a single
        // change.
        chosen.forEach(FieldMasking::setMasking);
        chosen.clear();
        rules.notifyObservers();
    }

    /** Drops the techniques chosen and not applied. */
    void cancelEdit() {
        editIndex = -1;
        chosen.clear();
        // Drops the not-applied labels and puts the list back on each row's applied technique.
        refresh();
        types.getTable().setFocus();
    }

    void apply() {
        commitAll();
    }

    private void onEvent(MaskingEvent event) {
        switch (event) {
        case SELECTION_CHANGED -> {
            // A newly selected row is not being edited until a technique is chosen for it.
            editIndex = -1;
            showTechniques();
        }
        case MASKING_CHANGED -> choose();
        case EXAMPLE_UPDATE -> updatePreview();
        }
    }

    private void showTechniques() {
        techniqueCombo.removeAll();
        Optional<FieldMasking> masking = selectedMasking();
        // Only the techniques for the field's type are listed. Combo indexes match this list,
        // which choose relies on.
        shownTechniques = masking.map(m -> (List<MaskingType>) MaskingHelper.techniquesFor(m.getMongoType())).orElse(List.of());
        for (MaskingType technique : shownTechniques) {
            techniqueCombo.add(technique.getDescription());
        }
        techniqueCombo.setEnabled(!shownTechniques.isEmpty());
        // Shows the pending choice if there is one, otherwise the applied technique. A technique
        // missing from the list gives -1, so nothing is selected.
        masking.ifPresent(m -> techniqueCombo.select(shownTechniques.indexOf(chosen.getOrDefault(m, m.getMasking()))));
        updatePreview();
    }

    /** Keeps the technique chosen in the list for the selected row, which choosing starts to edit. */
    private void choose() {
        int index = techniqueCombo.getSelectionIndex();
        Optional<FieldMasking> masking = selectedMasking();
        if (index < 0 || masking.isEmpty()) {
            return;
        }
        // Choosing puts the selected row into edit, so Enter applies the choice.
        editIndex = types.getTable().getSelectionIndex();
        MaskingType technique = shownTechniques.get(index);
        // Choosing the technique that is already applied drops the pending choice, so the row is
        // no longer marked not applied.
        if (technique == masking.get().getMasking()) {
            chosen.remove(masking.get());
        } else {
            chosen.put(masking.get(), technique);
        }
        // Redraws only this row's label.
        types.refresh(masking.get());
        updatePreview();
    }

    /** The selected row's sample value masked with the technique chosen, or else the one applied. */
    private void updatePreview() {
        // The chosen technique is set on m.copy(), not on the row, so the row keeps its applied
        // technique until Apply.
        selectedMasking().ifPresent(m -> preview.updateOutput(chosen.containsKey(m) ? m.copy().setMasking(chosen.get(m)) : m));
    }
}
