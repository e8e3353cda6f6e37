package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.utils.tabs.TabDescriptor;

/**
 * Tab descriptor whose type string is DataMaskingTab.
 */
class DataMaskingTabType extends TabDescriptor {
    final TabHost tab;

    DataMaskingTabType(final TabHost tabParam) {
        this.tab = tabParam;
    }

    @Override
    public String getType() {
        return "DataMaskingTab";
    }
}
