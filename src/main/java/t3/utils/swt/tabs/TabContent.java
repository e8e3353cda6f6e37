package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.AppWindow;
import t3.utils.swt.SwtUtils;
import t3.mcp.tabs.AiHelperService;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * Composite shown as the content of a TabItem. Tasks can be queued until runPendingTasks is
 * called.
 */
public abstract class TabContent extends Composite implements Restorable {

	private String tabName = "";
	private List pendingTasks = new ArrayList<>();
	private boolean disabled = false;

	public TabContent(Composite parent, int style) {
		super(parent, style);
		// On disposal it deregisters. A tab closed while the application window is idle has its
		// state forgotten, later, once it is disposed (while this listener runs it is not yet); at
		// the window's exit the state taken before the disposal stays.
		addDisposeListener(e -> {
			AiHelperService.getInstance().deregister(this);
			if(AppWindow.getInstance().isIdle())
				SwtUtils.runLater(this::storeState);
		});
	}
	
	/**
	 * Null whenever the parent is not a DTabFolder.
	 */
	public DTabFolder getFolder() {
		Composite parent = getParent();
		
		if(parent instanceof DTabFolder)
			return (DTabFolder) parent;
		
		return null;
	}
	
	public DTabFolder getInfo() {
		return getFolder();
	}

	public TabItem getTabItem() {
		DTabFolder folder = getFolder();
		return folder == null ? null : folder.findItemFor(this);
	}
	
	public String getTabName() {
		return tabName;
	}

	/**
	 * Falls back to tabName once the display is gone. Off the UI thread it blocks in syncExec.
	 */
	public String getDisplayName() {
		Display display = Display.getDefault();
		if(isUnavailable(display)) {
			return tabName;
		}

		if(display.getThread() == Thread.currentThread())
			return lookupDisplayName();
		
		return lookupFromDisplay(display);
	}

	private boolean isUnavailable(Display display) {
		return display == null || display.isDisposed();
	}

	private String lookupDisplayName() {
		TabItem item = getTabItem();
		return item == null || item.isDisposed() ? tabName : item.getText();
	}

	private String lookupFromDisplay(Display display) {
		// The array lets the lambda return a value. It keeps tabName if the display is disposed
		// before the lambda runs.
		String[] displayName = new String[] { tabName };
		display.syncExec(() -> {
			if(!display.isDisposed())
				displayName[0] = lookupDisplayName();
		});
		
		return displayName[0];
	}
	
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	
	/** The colour of the tab's target (from its connection's colour settings), or null for none. */
	public Color getColor() {
		return null;
	}

	public boolean isReplaceable() {
		return true;
	}

	/**
	 * A created replacement takes this content's place and this one is disposed. Otherwise this
	 * content is reattached. The content must belong to a tab.
	 */
	public void replaceWithPlugin() {
		TabItem item = getTabItem();

		CompositeKind kind = new CompositeKind(
			"parent",
			getFolder(),
			"tabItem",
			item,
			"appWindow",
			AppWindow.getInstance()
		);
		
		TabContent replacement = Restorable.createReplacement(TabContent.class, getDescriptor().getKey(), kind);
		
		if(replacement != null) {
			item.setControl(replacement);
			dispose();
		}
		else
			item.setControl(this);
	}
	
	protected void disableContents() {
		// Children are disabled before their parents.
		disableRecursively(TabContent.this);
		disabled = true;
	}

	private void disableRecursively(Control control) {
		if(control instanceof Composite) {
			for(Control child: ((Composite) control).getChildren())
				disableRecursively(child);
		}
		
		control.setEnabled(false);
	}

	/**
	 * Allowed only before initialization, otherwise IllegalStateException is thrown.
	 */
	protected void deferUntilReady(Runnable task) {
		if(isInitialized())
			throw new IllegalStateException();
		pendingTasks.add(task);
	}

	@Override
	public void execute(Runnable task) {
		// After the task, a Restorable controller is told the state changed, unless this content
		// is already disposed.
		Restorable.super.runAndNotify(task, () -> {
			if(isDisposed())
				return;
			
			TabFolderManager controller = getFolder().getController();
			
			if(controller instanceof Restorable)
				((Restorable) controller).stateChanged();
		});
	}
	
	public void runPendingTasks() {
		// The list is cleared even when a task throws, so the tasks after the failing one are
		// dropped.
		try {
			for(Runnable pendingTask: (List<Runnable>) pendingTasks)
				pendingTask.run();
		} finally {
			pendingTasks.clear();
		}
	}

	@Override
	public void onShown() {
		// Runs only when this content belongs to the selected tab.
		if( null != getFolder().getSelectedTabItem() && this == getFolder().getSelectedTabItem().getTabControl() ) {
		    runPendingTasks();
		}
	}
	
	public boolean isDisabled() {
		return disabled;
	}

	/** Runs the task later on the UI thread, unless the content is disposed by then. */
	public void runLater(Runnable task) {
		SwtUtils.runLater(this, task);
	}

	/** True when the content's tab is the selected tab of its folder. */
	public boolean isTabSelected() {
		DTabFolder folder = getFolder();
		return folder != null && folder.getSelectedTabItem() != null && folder.getSelectedTabItem() == getTabItem();
	}
	
}
