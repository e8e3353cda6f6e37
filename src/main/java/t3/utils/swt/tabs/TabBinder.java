package t3.utils.swt.tabs;

import java.util.function.Consumer;

/**
 * Connects a tab area with the window code once the window is set up.
 */
public final class TabBinder {

	/**
	 * Only static use; no instances are made.
	 */
	private TabBinder() {
	}

	/** From now on shellActivation is called with the folder of each window that tabs are moved out to. */
	public static void bind(TabFolderManager manager, Consumer<DTabFolder> shellActivation) {
		manager.setShellActivation(shellActivation);
	}
}
