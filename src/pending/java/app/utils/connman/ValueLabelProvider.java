/*
 * Shows a value entry's text in its column, or the prompt "(enter a value)" when the value is
 * empty. Anything other than a ValueEntry shows no text.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class ValueLabelProvider extends ColumnLabelProvider {

    final ValueEditor owner;

    ValueLabelProvider(ValueEditor owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof ValueEntry))
            return "";

        final ValueEntry entry = (ValueEntry) element;

        return entry.value.isEmpty() ? "(enter a value)" : entry.value;
    }

}
