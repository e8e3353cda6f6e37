/*
 * Builds SWT form inputs, each optionally preceded by a centered label, and wires every input to
 * one shared onChange callback. Each text or combo grabs horizontal space, so its owner learns of
 * any edit without tracking widgets itself.
 */
package app.searchindex.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;

/**
 * Creates label, text, and combo form controls.
 */
final class FormFieldFactory {

	private final Runnable onChange;

	FormFieldFactory(Runnable onChange)
	{
		this.onChange = onChange;
	}

	Text textWithLabel(Composite parent, String labelText, int style)
	{
		label(parent, labelText, SWT.CENTER);
		return text(parent, style);
	}

	Text text(Composite parent, int style)
	{
		Text text = new Text(parent, style);
		text.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		// Modify also fires on later programmatic setText calls, so onChange runs for those too.
		text.addListener(SWT.Modify, event -> onChange.run());
		return text;
	}

	Combo comboWithLabel(Composite parent, String labelText, List<String> items, int selectedIndex)
	{
		label(parent, labelText, SWT.CENTER);
		// Read-only combos report user choices through Selection, not Modify.
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setItems(items.toArray(new String[0]));
		// The selection is set before the listener is attached, so the initial choice does not run
		// onChange.
		combo.select(selectedIndex);
		combo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		combo.addListener(SWT.Selection, event -> onChange.run());
		return combo;
	}

	/**
	 * Unlike the index overload, this builds an editable drop-down, so the value may be text
	 * outside the items.
	 */
	Combo comboWithLabel(Composite parent, String labelText, List<String> items, String selectedText)
	{
		label(parent, labelText, SWT.CENTER);
		return combo(parent, items, selectedText);
	}

	Combo combo(Composite parent, List<String> items, String text)
	{
		Combo combo = new Combo(parent, SWT.DROP_DOWN);
		combo.setItems(items.toArray(new String[0]));
		// setText runs before the Modify listener is added, so the initial value does not trigger
		// onChange.
		combo.setText(text);
		combo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		combo.addListener(SWT.Modify, event -> onChange.run());
		return combo;
	}

	void label(Composite parent, String text, int hint)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setLayoutData(LayoutHelpers.labelGridData(hint));
	}

}
