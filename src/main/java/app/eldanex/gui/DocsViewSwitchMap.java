/*
 * Builds an int table indexed by DocumentsViewType ordinal that gives TABLE 1, TREE 2 and JSON 3,
 * so switch code can branch on these fixed numbers; any other constant keeps 0.
 */
package app.eldanex.gui;

import app.utils.docsview.DocumentsViewType;

/**
 * Ordinal table for switches over {@link DocumentsViewType}.
 */
class DocsViewSwitchMap {
    static final int[] $SwitchMap$t3$utils$docsview$ViewMode = new int[DocumentsViewType.values().length];

    static {
        // Each assignment is guarded on its own, so a constant missing at run time
        // (NoSuchFieldError) leaves its slot at 0 and does not stop the others.
        try {
            $SwitchMap$t3$utils$docsview$ViewMode[DocumentsViewType.TABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$t3$utils$docsview$ViewMode[DocumentsViewType.TREE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$t3$utils$docsview$ViewMode[DocumentsViewType.JSON.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
