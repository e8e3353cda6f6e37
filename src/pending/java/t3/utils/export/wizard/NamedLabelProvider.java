/*
 * Shows an ExportItem by its name field, and any other element by the default LabelProvider text,
 * which comes from toString.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.viewers.LabelProvider;

import t3.utils.export.ExportItem;

class NamedLabelProvider extends LabelProvider {

    final ExportPanel panel;

    NamedLabelProvider(ExportPanel p) {
        panel = p;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof ExportItem) {
            return ((ExportItem) element).name;
        }
        else {
            return super.getText(element);
        }
    }


}
