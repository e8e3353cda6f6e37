/*
 * Labels rows of the units table with a 1-based position and dims excluded units.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.gui.ColorUtils;
import t3.utils.swt.StyledTextLabelProvider;

class RowNumberLabelProvider extends StyledTextLabelProvider {
    final DataMaskingTab tab;

    RowNumberLabelProvider(DataMaskingTab tab) {
        this.tab = tab;
    }

    @Override
    public Color getForeground(Object object) {
        // Excluded units get the table's foreground at alpha 100; null for included ones keeps the
        // default color.
        if (object instanceof DataMaskingUnit ) {
            return ((DataMaskingUnit)object).isIncluded() ?
                    null
                    : ColorUtils.withAlpha(tab.context.viewer.getTable().getForeground(),100);
        }
        return null;
    }

    public StyledString getStyledText(Object element) {
        if (element instanceof DataMaskingUnit) {
            DataMaskingUnit q = (DataMaskingUnit)element;
            // The number is indexOf plus one in the context's unit list, so the first unit shows 1
            // and an element not in the list shows 0.
            return new StyledString(Integer.toString(tab.context.contentSource.getUnits().indexOf(q) + 1));
        }
        else return new StyledString("");
    }
}
