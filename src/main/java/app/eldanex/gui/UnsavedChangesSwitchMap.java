/*
 * Builds an int table indexed by SaveChoice ordinal that gives SAVE 1, DISCARD 2, DISCARD_ALL 3
 * and CANCEL 4, so switch code can branch on these fixed numbers; any other constant keeps 0.
 */
package app.eldanex.gui;

import t3.utils.gui.connection.SaveChoice;

/**
 * Ordinal table for switches over {@link SaveChoice}.
 */
class UnsavedChangesSwitchMap {
    static final int[] $SwitchMap$t3$utils$gui$dialogs$SaveChoice = new int[SaveChoice.values().length];

    static {
        // Each assignment is guarded on its own, so a constant missing at run time
        // (NoSuchFieldError) leaves its slot at 0 without stopping the remaining entries.
        try {
            $SwitchMap$t3$utils$gui$dialogs$SaveChoice[SaveChoice.SAVE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$t3$utils$gui$dialogs$SaveChoice[SaveChoice.DISCARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$t3$utils$gui$dialogs$SaveChoice[SaveChoice.DISCARD_ALL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$t3$utils$gui$dialogs$SaveChoice[SaveChoice.CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
