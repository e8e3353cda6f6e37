/*
 * Labels a column with styled text and a tooltip, both taken from the JobItem row element, and
 * leaves the foreground colour to the parent provider.
 */
package t3.eldanex.gui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.model.JobItem;

public class UnitLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {
    @Override
    public String getToolTipText(Object element) {
        JobItem jobItem = (JobItem) element;
        return jobItem.getTooltip();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }

    @Override
    public StyledString getStyledText(Object element) {
        // The styled text comes from the row itself, so for a UnitRow it is its source's styled
        // label.
        JobItem jobItem = (JobItem) element;
        return jobItem.getStyledText();
    }
}
