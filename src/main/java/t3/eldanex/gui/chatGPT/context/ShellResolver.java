/*
 * Returns the given dialog shell while it is not disposed, and otherwise the application window's
 * shell; a null supplier is handled like a null shell.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import t3.utils.swt.SwtUtils;

final class ShellResolver {

    private ShellResolver() {
    }

    static Shell resolveShell(Shell dialogShell) {
        if (!SwtUtils.isDisposed(dialogShell)) return dialogShell;

        return AppWindow.getShell();
    }

    static Shell resolveShell(Supplier<Shell> shellSupplier) {
        return resolveShell(shellSupplier != null ? shellSupplier.get() : null);
    }
}
