/*
 * Shows the unit's mapping as a field tree, a read-only combo of techniques for the selected field
 * and an example of the chosen masking's output. Every widget event is sent to the shared
 * MaskingController, whose one handler dispatches it: a tree selection refills the combo, a combo
 * pick writes the technique into the mapping, and an example update redraws the output. Changes to
 * the unit arrive through its observer and are shown later on the UI thread by refresh.
 */
package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldMasking;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldTreeContentProvider;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingEvent;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingHelper;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingValuePanel;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingVisitor;
import t3.eldanex.gui.datamasking.datamaskinggui.control.MaskingController;
import t3.utils.swt.SwtUtils;

/**
 * The masking of a transfer page's unit: the fields found in the preview's sample, a technique per
 * field and an example of its effect. The fields appear once a preview has filled the unit's
 * mapping.
 */
class MaskingSection extends Composite {

	private final DataMaskingUnit unit;
	private final TreeViewer fieldViewer;
	private final Combo techniqueCombo;
	private final MaskingValuePanel example;
	private final MaskingController controller = new MaskingController();
	/**
	 * Techniques in the same order as the combo items, so a combo index picks the matching
	 * technique.
	 */
	private List<MaskingType> shownTechniques = List.of();
	/**
	 * Mapping currently set as the tree's input; refresh compares it by identity to tell a new
	 * mapping from a changed one.
	 */
	private MaskingMethod shown;

	MaskingSection(Composite parent, DataMaskingUnit unit) {
		super(parent, SWT.NONE);
		this.unit = unit;
		setLayout(new GridLayout(2, false));
		Label title = new Label(this, SWT.NONE);
		title.setText("Masking of the written documents:");
		title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		fieldViewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
		GridData tree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tree.heightHint = 80;
		fieldViewer.getTree().setLayoutData(tree);
		fieldViewer.setContentProvider(new FieldTreeContentProvider());
		fieldViewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof MaskingVisitor field) {
					List<String> rules = new ArrayList<>();
					for (FieldMasking masking : field.getFieldMaskings()) {
						rules.add(masking.getMongoType() + ": " + masking.getDisplayText());
					}
					// A field with no maskings shows its bare name; otherwise each masking is
					// listed as type and display text in brackets after two spaces.
					return field.getName() + (rules.isEmpty() ? "" : "  [" + String.join(", ", rules) + "]");
				}
				// The single root node, the mapping itself, gets a fixed label.
				return element instanceof MaskingMethod ? "Fields of the sample" : String.valueOf(element);
			}
		});
		fieldViewer.addSelectionChangedListener(e -> controller.handleEvent(MaskingEvent.SELECTION_CHANGED, null));
		new Label(this, SWT.NONE).setText("Technique:");
		techniqueCombo = new Combo(this, SWT.READ_ONLY);
		techniqueCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		techniqueCombo.addListener(SWT.Selection, e -> controller.handleEvent(MaskingEvent.MASKING_CHANGED, null));
		new Label(this, SWT.NONE).setText("Example:");
		example = MaskingValuePanel.create(this, controller);
		controller.addHandler((event, data) -> {
			switch (event) {
			case SELECTION_CHANGED -> showTechniques();
			case MASKING_CHANGED -> applyTechnique();
			case EXAMPLE_UPDATE -> selectedMasking().ifPresent(example::updateOutput);
			}
		});
		// The observer only schedules refresh, which checks isDisposed because the section may be
		// gone when it runs.
		unit.addObserver(source -> SwtUtils.asyncExec(this::refresh));
		// Fills the tree with whatever mapping the unit already holds.
		refresh();
	}

	/** Shows the unit's fields: a new mapping anew, changes of the shown one in place. */
	void refresh() {
		if (isDisposed()) {
			return;
		}
		MaskingMethod mapping = unit.getMapping();
		if (mapping != shown) {
			shown = mapping;
			// Wrapping the mapping in a one-element array makes it the only root; null empties the
			// tree.
			fieldViewer.setInput(mapping == null ? null : new MaskingMethod[] { mapping });
			fieldViewer.expandAll();
			// The old selection belongs to the replaced mapping, so the combo and example are
			// rebuilt.
			showTechniques();
		} else {
			// Same mapping: only labels change, keeping expansion and selection.
			fieldViewer.refresh();
		}
	}

	private Optional<FieldMasking> selectedMasking() {
		Object element = ((IStructuredSelection) fieldViewer.getSelection()).getFirstElement();
		// Only the first masking of the selected field is used; selecting the root or nothing
		// gives empty.
		return element instanceof MaskingVisitor field ? field.getFieldMaskings().stream().findFirst() : Optional.empty();
	}

	private void showTechniques() {
		techniqueCombo.removeAll();
		Optional<FieldMasking> masking = selectedMasking();
		shownTechniques = masking.map(m -> (List<MaskingType>) MaskingHelper.techniquesFor(m.getMongoType())).orElse(List.of());
		for (MaskingType technique : shownTechniques) {
			techniqueCombo.add(technique.getDescription());
		}
		// Disabled when no field is selected, since the list is then empty.
		techniqueCombo.setEnabled(!shownTechniques.isEmpty());
		masking.ifPresent(m -> {
			// A current technique missing from the list gives index -1, which SWT ignores, leaving
			// the combo without a selection.
			techniqueCombo.select(shownTechniques.indexOf(m.getMasking()));
			example.updateOutput(m);
		});
	}

	private void applyTechnique() {
		int index = techniqueCombo.getSelectionIndex();
		Optional<FieldMasking> masking = selectedMasking();
		// Nothing to apply without a combo choice, a selected field or a mapping.
		if (index < 0 || masking.isEmpty() || unit.getMapping() == null) {
			return;
		}
		// Relies on the combo items having been added in shownTechniques order.
		unit.getMapping().setTechnique(masking.get(), shownTechniques.get(index));
		example.updateOutput(masking.get());
	}
}
