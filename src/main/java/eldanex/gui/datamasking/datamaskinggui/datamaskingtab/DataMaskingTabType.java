/*
 * Wraps a DataMaskingTab for CompositeBase under the type name "DataMaskingTab"; createRestorable
 * ignores the requested kind and returns that same tab instance each time.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

class DataMaskingTabType extends CompositeBase {
    final DataMaskingTab tab;

    DataMaskingTabType(final DataMaskingTab tabParam) {
        this.tab = tabParam;
    }

    @Override
    public String getType() {
        return "DataMaskingTab";
    }

    /** The tab this state was taken from. */
    @Override
    public Restorable createRestorable(final CompositeKind kind) {
        return tab;
    }
}
