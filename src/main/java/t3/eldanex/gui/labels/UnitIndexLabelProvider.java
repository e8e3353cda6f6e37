/*
 * Fills an index column: a row that is a UnitRow shows its index as decimal text, and any other
 * JobItem gets null text.
 */
package t3.eldanex.gui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.model.JobItem;
import t3.eldanex.gui.model.UnitRow;

public class UnitIndexLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object obj) {
        // Any element that is not a JobItem fails this cast with a ClassCastException.
        JobItem jobItem = (JobItem) obj;
        if( jobItem instanceof UnitRow ){
            return Integer.toString(((UnitRow) jobItem).getIndex());
        }
        return null;
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
