package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import eldanex.gui.chatGPT.AiHelperUtils;
import t3.utils.prefs.PropertyStore;
import t3.utils.swt.SwtUtils;

/**
 * Moves a panel out of its place into a window of its own and back. Closing the window docks the
 * panel again. The window's size is kept between sessions under the window's name.
 */
public class UndockableTab {

	/**
	 * The defaults are width 500, least height 400 and height 700. The least width is half the
	 * width, 250.
	 */
	private static final WindowConfig DEFAULT_CONFIG = new WindowConfig("AiHelper_UnDocked_Window", 500, 400, 700);

	final Composite content;
	private final String title;
	private final WindowConfig config;
	private final Runnable onPoppedOut;
	private final Runnable onDocked;
	/** Where the window's size is kept. */
	final PropertyStore searchIndex;

	Shell shell;
	private Composite home;
	private Object homeLayoutData;
	private Control nextSibling;

	public UndockableTab(Composite content, String title, Runnable onPoppedOut, Runnable onDocked) {
		this(content, title, DEFAULT_CONFIG, onPoppedOut, onDocked);
	}

	public UndockableTab(Composite content, String title, WindowConfig config, Runnable onPoppedOut,
			Runnable onDocked) {
		this.content = content;
		this.title = title;
		this.config = config;
		this.onPoppedOut = onPoppedOut;
		this.onDocked = onDocked;
		this.searchIndex = PropertyStore.getStore(config.id());
	}

	/** Opens the window and moves the panel into it. */
	public void open(Display display) {
		if (isOpen() || SwtUtils.isDisposed(content)) {
			return;
		}
		home = content.getParent();
		homeLayoutData = content.getLayoutData();
		Control[] siblings = home.getChildren();
		nextSibling = null;
		// This remembers the control after the panel, so docking can put the panel back in the
		// same place. A panel that was last has none and stays where setParent puts it.
		for (int i = 0; i < siblings.length - 1; i++) {
			if (siblings[i] == content) {
				nextSibling = siblings[i + 1];
			}
		}
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setText(title);
		shell.setLayout(new FillLayout());
		shell.setMinimumSize(config.width() / 2, config.minimumHeight());
		// The stored size is used when there is one, else the configured width and height.
		int[] size = AiHelperUtils.getSize(searchIndex, config.width(), config.height());
		shell.setSize(size[0], size[1]);
		shell.addControlListener(new CanvasResizeListener(this));
		// Closing the window docks the panel instead of disposing it with the window.
		shell.addListener(SWT.Close, e -> {
			// The close is vetoed so that dock moves the panel out before the window is disposed.
			e.doit = false;
			dock();
		});
		// setParent returns false where the platform cannot reparent. The empty window is then
		// discarded and the panel stays at home.
		if (!content.setParent(shell)) {
			shell.dispose();
			shell = null;
			return;
		}
		shell.layout(true, true);
		shell.open();
		// The home has lost the panel and needs a new layout.
		home.layout(true, true);
		onPoppedOut.run();
	}

	/** Moves the panel back to its place and closes the window. */
	public void dock() {
		if (!isOpen()) {
			return;
		}
		searchIndex.save();
		// If the home is disposed, the panel cannot go back and is disposed with the window as its
		// child.
		if (!SwtUtils.isDisposed(content) && !SwtUtils.isDisposed(home)) {
			content.setParent(home);
			// Layout data set while the panel was popped out is replaced by what it had at home.
			content.setLayoutData(homeLayoutData);
			if (!SwtUtils.isDisposed(nextSibling) && nextSibling != null) {
				content.moveAbove(nextSibling);
			}
			home.layout(true, true);
		}
		Shell window = shell;
		// shell is cleared before dispose, so isOpen is already false while the window goes.
		shell = null;
		window.dispose();
		onDocked.run();
	}

	/** Brings the window to the front; false when there is none. */
	public boolean activate() {
		if (!isOpen()) {
			return false;
		}
		shell.setMinimized(false);
		shell.forceActive();
		return true;
	}

	/** Closes the window without moving the panel back, for when its place is going away. */
	public void disposeShell() {
		if (isOpen()) {
			searchIndex.save();
			shell.dispose();
		}
		// shell is cleared even when the window was already disposed.
		shell = null;
	}

	public void setTabTitle(String text) {
		if (isOpen() && text != null) {
			shell.setText(text);
		}
	}

	private boolean isOpen() {
		return shell != null && !shell.isDisposed();
	}
}
