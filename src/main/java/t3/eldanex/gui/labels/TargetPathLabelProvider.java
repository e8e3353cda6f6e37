/*
 * Supplies the text for a table column by casting each row element to JobItem and showing its
 * target text, while the colour is left to the default.
 */
package t3.eldanex.gui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.model.JobItem;

public class TargetPathLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        JobItem jobItem = (JobItem) element;
        return jobItem.getTargetText();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
