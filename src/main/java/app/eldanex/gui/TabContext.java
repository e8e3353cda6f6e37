/*
 * Immutable bundle of a tab item, its DTabFolder, the targeted DataItem and the owning
 * OpenTabManager; the constructor sets all four final fields without checks, so nulls pass
 * through.
 */
package app.eldanex.gui;

import t3.model.DataItem;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * Tab context.
 */
class TabContext {

    /**
     * The tab.
     */
    final TabItem tab;
    
    /**
     * The context.
     */
    final DTabFolder context;
    
    /**
     * Selected item.
     */
    final DataItem target;
    
    /**
     * Owning tab manager.
     */
    final OpenTabManager owner;
    
    public TabContext(
        OpenTabManager owner,
        TabItem t,
        DTabFolder c,
        DataItem target
    ) {
        this.owner = owner;
        this.tab = t;
        this.context = c;
        this.target = target;
    }
    
}
