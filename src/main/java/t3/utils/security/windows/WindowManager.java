package t3.utils.security.windows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Shell;

/**
 * The program's top-level windows, which the operating system's security prompts are parented to.
 * A window leaves the list when it is disposed.
 */
public final class WindowManager {

	private static final List<Shell> windows = new CopyOnWriteArrayList<>();

	private WindowManager() {
	}

	public static void register(Shell shell) {
		windows.add(shell);
		// The shell leaves the list when disposed; the copy-on-write list allows changes while
		// another thread iterates it.
		shell.addDisposeListener(e -> windows.remove(shell));
	}
}
