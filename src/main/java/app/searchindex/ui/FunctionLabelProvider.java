package app.searchindex.ui;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.vectorsearch.IndexEntry;

/**
 * Column label provider that takes its text from a function of the {@link IndexEntry} and its
 * tool tip from the entry's description.
 */
class FunctionLabelProvider extends ColumnLabelProvider {

	final Function textFunction;

	final TemplatePickerDialog owner;

	FunctionLabelProvider(TemplatePickerDialog owner, Function textFunction) {
		this.owner = owner;
		this.textFunction = textFunction;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IndexEntry) {
			IndexEntry index = (IndexEntry) element;
			// The function must return a String for IndexEntry rows; other elements get an empty
			// label without calling it.
			return (String) textFunction.apply(index);
		}
		return "";
	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof IndexEntry) {
			IndexEntry index = (IndexEntry) element;
			return index.getDescription();
		}
		// Non-entry rows get no tool tip.
		return null;
	}
}
