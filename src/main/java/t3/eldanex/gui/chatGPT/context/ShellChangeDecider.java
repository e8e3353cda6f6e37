package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;

final class ShellChangeDecider {

    private ShellChangeDecider() {
    }

    /**
     * Switches only to a live shell that differs from the current one, or to any live shell when
     * the current one is gone.
     */
    static boolean shouldSwitch(Shell current, Shell candidate) {
        if (SwtUtils.isNullOrDisposed(candidate)) {
            return false;
        }
        if (SwtUtils.isNullOrDisposed(current)) {
            return true;
        }
        return current != candidate;
    }
}
