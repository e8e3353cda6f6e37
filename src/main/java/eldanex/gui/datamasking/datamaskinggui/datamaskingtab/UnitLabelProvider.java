/*
 * Labels each unit row with its source collection reference's styled text and greys out excluded
 * units.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.gui.ColorUtils;
import t3.utils.swt.StyledTextLabelProvider;

class UnitLabelProvider extends StyledTextLabelProvider {
    final DataMaskingTab tab;

    UnitLabelProvider(DataMaskingTab tab) {
        this.tab = tab;
    }

    public StyledString getStyledText(Object object) {
        if (object instanceof DataMaskingUnit) {
            DataMaskingUnit q = (DataMaskingUnit)object;
            CollectionRef source = q.getSource();
            // Non-unit elements get empty text; a unit whose source is null throws
            // NullPointerException here.
            return source.toStyledString();
        }
        else return new StyledString("");
    }

    @Override
    public Color getForeground(Object object) {
        // Excluded units use the table foreground at alpha 100; null leaves included ones in the
        // default color.
        if (object instanceof DataMaskingUnit) {
            return ((DataMaskingUnit)object).isIncluded() ?
                    null
                    : ColorUtils.withAlpha(tab.context.viewer.getTable().getForeground(),100);
        }
        return null;
    }
}
