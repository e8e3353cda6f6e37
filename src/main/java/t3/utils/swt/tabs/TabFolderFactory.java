package t3.utils.swt.tabs;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

/**
 * Builds the editor tab area of a window.
 */
public final class TabFolderFactory {

	private TabFolderFactory() {
	}

	/**
	 * A tab area in the parent; shellActivation is called with the folder of each window that tabs
	 * are moved out to.
	 */
	public static TabFolderManager create(Composite parent, Consumer<DTabFolder> shellActivation) {
		TabFolderManager manager = new TabFolderManager(parent);
		// A null consumer is replaced by one that does nothing, so passing null is allowed.
		manager.setShellActivation(shellActivation);
		return manager;
	}
}
