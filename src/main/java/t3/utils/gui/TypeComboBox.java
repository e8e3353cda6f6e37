package t3.utils.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only combo box over a list of values, each shown by its label.
 */
public class TypeComboBox<T> extends Composite {

	private final Combo combo;
	private final Function<T, String> labeler;
	/**
	 * Kept parallel to the combo items: combo index i shows values.get(i).
	 */
	private final List<T> values = new ArrayList<>();

	public TypeComboBox(Composite parent, Function<T, String> labeler) {
		super(parent, SWT.NONE);
		setLayout(new org.eclipse.swt.layout.FillLayout());
		this.labeler = labeler;
		combo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
	}

	public TypeComboBox(Composite parent, List<T> items, Function<T, String> labeler) {
		this(parent, labeler);
		// Selects the first item. An empty list leaves nothing selected.
		setItems(items, items.isEmpty() ? null : items.get(0));
	}

	/**
	 * Shows the values and selects the given one.
	 */
	public void setItems(List<T> items, T selected) {
		// The items are copied, so later changes to the caller's list do not reach the combo.
		values.clear();
		values.addAll(items);
		combo.setItems(items.stream().map(labeler).toArray(String[]::new));
		// A selected value that is not in items selects nothing.
		select(selected);
	}

	public void select(T value) {
		// Matches by equals. With duplicates, the first one is selected.
		int index = values.indexOf(value);
		if (index >= 0) {
			combo.select(index);
		}
	}

	/**
	 * The selected value, or null.
	 */
	public T getSelectedValue() {
		int index = combo.getSelectionIndex();
		return index < 0 ? null : values.get(index);
	}

	/**
	 * Runs the consumer with the value the user selects.
	 */
	public void onSelection(Consumer<T> consumer) {
		combo.addListener(SWT.Selection, e -> {
			T value = getSelectedValue();
			// A selection event with no selected value is dropped.
			if (value != null) {
				consumer.accept(value);
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
	}
}
