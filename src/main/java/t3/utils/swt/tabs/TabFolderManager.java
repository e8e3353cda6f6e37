package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;

import app.utils.CTabUtils;
import t3.utils.swt.SwtUtils;

/**
 * The controller of an editor tab area: the tab folders ({@link DTabFolder}) laid out in
 * split panes ({@link DTabSash}) under one root pane, and the folders of the windows that tabs were
 * moved out to. It creates and shows tabs, keeps track of the active folder and tab, lets tabs be
 * dragged between folders (or out of the window, into a window of their own), splits folders and
 * removes folders that become empty.
 */
public class TabFolderManager {

	/**
	 * A copy-on-write list, so the static loops below can run while an area is created or disposed
	 * without a ConcurrentModificationException.
	 */
	private static final List<TabFolderManager> OPEN = new CopyOnWriteArrayList<>();

	/**
	 * Width and height, in pixels, of a window that a tab is moved out to.
	 */
	private static final Point DETACHED_SIZE = new Point(900, 650);

	private final DTabSash root;
	private final List<DTabFolder> folderRegistry = new ArrayList<>();
	private final List<SelectionListener> selectionListeners = new ArrayList<>();
	private final List<FocusListener> focusListeners = new ArrayList<>();
	/**
	 * The tab each folder had selected last, kept so the selection listener can tell a tab leaving
	 * the folder from a selection by the user.
	 */
	private final Map<DTabFolder, TabItem> lastSelected = new HashMap<>();
	private final ParentShellCloser sashCloser = new ParentShellCloser(this);
	/**
	 * Kept in a field so that the same listener instance can be removed from the display on
	 * dispose.
	 */
	private final Listener focusTracker = this::focusChanged;

	private Consumer<DTabFolder> shellActivation = folder -> {
	};
	private DTabFolder activeFolder;
	private boolean maximizeEnabled = true;

	/** Creates the tab area, with one empty folder, in the parent. */
	public TabFolderManager(Composite parent) {
		root = new DTabSash(parent, SWT.HORIZONTAL);
		// The area always starts with one folder, so getActiveFolder has something to return
		// before any tab exists.
		activeFolder = newFolder(root);
		OPEN.add(this);
		Display display = root.getDisplay();
		// A display filter sees FocusIn for every control of the display, including the windows
		// that tabs were moved out to.
		display.addFilter(SWT.FocusIn, focusTracker);
		// Without this the display would keep calling into a disposed area, and OPEN would keep
		// returning it.
		root.addDisposeListener(e -> {
			OPEN.remove(this);
			display.removeFilter(SWT.FocusIn, focusTracker);
		});
	}

	/** The tab areas that are open (one per main window). */
	public static Collection<TabFolderManager> openTabFolders() {
		return Collections.unmodifiableList(OPEN);
	}

	/** The tab area that has a folder in the shell, or null. */
	public static TabFolderManager forShell(Shell shell) {
		// The main window is checked first, then every window that holds one of the area's
		// folders.
		for (TabFolderManager manager : OPEN) {
			if (manager.getShell() == shell) {
				return manager;
			}
			for (DTabFolder folder : manager.folderRegistry) {
				if (!folder.isDisposed() && folder.getShell() == shell) {
					return manager;
				}
			}
		}
		return null;
	}

	public static TabFolderManager findForShell(Shell shell) {
		return forShell(shell);
	}

	/** Whether every tab of every open tab area may be closed now (none holds work it would lose). */
	public static boolean canCloseAll() {
		for (TabFolderManager manager : OPEN) {
			// The first tab that refuses ends the check, and the remaining areas are not asked.
			for (TabItem item : manager.getTabItems()) {
				if (!CTabUtils.canCloseTab(item)) {
					return false;
				}
			}
		}
		return true;
	}

	// ---- folders ---------------------------------------------------------------------------------

	/** The folders of this area, in the order they were created; a new folder adds itself here. */
	public List<DTabFolder> getFolderRegistry() {
		return folderRegistry;
	}

	/** The root pane of the area (the control to lay out in the window). */
	public Composite getControl() {
		return root;
	}

	public Shell getShell() {
		return root.getShell();
	}

	public boolean isDisposed() {
		return root.isDisposed();
	}

	/** The folder the user worked in last (where new tabs open). */
	public DTabFolder getActiveFolder() {
		if (activeFolder == null || activeFolder.isDisposed()) {
			// Falls back to the first live folder in creation order; when none is left, a new
			// empty folder is made in the root pane.
			activeFolder = folderRegistry.stream().filter(f -> !f.isDisposed()).findFirst().orElseGet(() -> newFolder(root));
		}
		return activeFolder;
	}

	public DTabFolder getConnectionInfo() {
		return getActiveFolder();
	}

	public DTabFolder getCurrentInfo() {
		return getActiveFolder();
	}

	public DTabFolder newInfo() {
		return getActiveFolder();
	}

	public DTabFolder getConnectionContext() {
		return getActiveFolder();
	}

	public DTabFolder getCurrent() {
		return getActiveFolder();
	}

	public DTabFolder getCurrentTab() {
		return getActiveFolder();
	}

	public DTabFolder getSelectedTab() {
		return getActiveFolder();
	}

	public DTabFolder getTabContainer() {
		return getActiveFolder();
	}

	public DTabFolder getActivePart() {
		return getActiveFolder();
	}

	/** The folder a new tool tab (such as the moved-out operations) goes into: the active one. */
	public DTabFolder addFolder() {
		return getActiveFolder();
	}

	/** The active folder, the one the split and tab traversal commands act on. */
	public DTabFolder getFocusedSplit() {
		return getActiveFolder();
	}

	public DTabFolder getSecondaryFocus() {
		return getActiveFolder();
	}

	/** The content of the active tab, for commands that its own controls may handle. */
	public Control getPrimaryFocus() {
		return getActiveTab();
	}

	private DTabFolder newFolder(Composite parent) {
		DTabFolder folder = new DTabFolder(this, parent);
		folder.addMouseListener(new TabMouseListener(this, folder));
		// The old menu is disposed before a new one is set, so menus do not pile up with each
		// right click.
		folder.addListener(SWT.MenuDetect, e -> {
			// A fresh menu for the tab under the pointer; none off the tabs.
			if (folder.getMenu() != null) {
				folder.getMenu().dispose();
			}
			// MenuDetect gives display coordinates, hence toControl; DragDetect below gives
			// coordinates relative to the folder.
			TabItem item = folder.getItemAtPoint(folder.toControl(e.x, e.y));
			folder.setMenu(item != null ? new TabContextMenu(this, item).getMenu() : null);
		});
		folder.addListener(SWT.Selection, e -> {
			if (e.item instanceof TabItem item) {
				// When the selected tab leaves the folder (closed or moved away) the folder selects
				// another one; that makes the folder active only if it already was.
				TabItem previous = lastSelected.get(folder);
				boolean removal = previous != null && previous != item && !previous.isDisposed()
						&& folder.indexOf(previous) < 0;
				lastSelected.put(folder, item);
				if (!removal || folder == activeFolder) {
					activateItem(item);
				}
			}
		});
		folder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void close(CTabFolderEvent event) {
				// Closing goes through CTabUtils, which asks tabs with unsaved work first.
				event.doit = false;
				CTabUtils.closeTab((TabItem) event.item);
			}
		});
		folder.addListener(SWT.DragDetect, e -> {
			TabItem item = folder.getItemAtPoint(new Point(e.x, e.y));
			if (item != null) {
				new TabDrag(item).start();
			}
		});
		// Keeps the registry and lastSelected from holding disposed folders.
		folder.addDisposeListener(e -> {
			folderRegistry.remove(folder);
			lastSelected.remove(folder);
		});
		return folder;
	}

	// ---- tabs ------------------------------------------------------------------------------------

	/** A new tab (with a close button) at the end of the folder; null means the active folder. */
	public TabItem createTab(DTabFolder folder) {
		return createTab(folder, true);
	}

	public TabItem createTab(DTabFolder folder, boolean showClose) {
		return createTab(folder, -1, showClose);
	}

	/** A new tab at the index of the folder (a negative index appends); null means the active folder. */
	public TabItem createTab(DTabFolder folder, int index, boolean showClose) {
		// A disposed folder is treated like null.
		DTabFolder target = folder == null || folder.isDisposed() ? getActiveFolder() : folder;
		// Out-of-range indexes append: with 5 tabs, index -1 or 9 gives position 5.
		return new TabItem(target, index < 0 || index > target.getItemCount() ? target.getItemCount() : index, showClose);
	}

	public TabItem addTab(DTabFolder folder, boolean showClose) {
		return createTab(folder, showClose);
	}

	public TabItem newTab(DTabFolder folder, boolean showClose) {
		return createTab(folder, showClose);
	}

	public TabItem newTabAt(DTabFolder folder, int index, boolean showClose) {
		return createTab(folder, index, showClose);
	}

	public TabItem addNewTab(DTabFolder folder) {
		return createTab(folder);
	}

	/** Selects the tab, makes it the active one and gives its content the focus. */
	public void showTab(TabItem item) {
		if (SwtUtils.isDisposed(item)) {
			return;
		}
		activateItem(item);
		TabContent content = item.getTabControl();
		if (content != null && !content.isDisposed()) {
			content.setFocus();
		}
	}

	public void add(TabItem item) {
		showTab(item);
	}

	/** Selects the tab in its folder and makes that folder and tab the active ones. */
	public void activateItem(TabItem item) {
		if (SwtUtils.isDisposed(item)) {
			return;
		}
		DTabFolder folder = item.getFolder();
		// Computed before the fields change, so listeners hear only of a real change; onShown
		// still runs on every call.
		boolean changed = folder != activeFolder || folder.getSelection() != item;
		activeFolder = folder;
		lastSelected.put(folder, item);
		if (folder.getSelection() != item) {
			folder.setSelection(item);
		}
		TabContent content = item.getTabControl();
		if (content != null && !content.isDisposed()) {
			content.onShown();
		}
		if (changed) {
			fireSelection(folder, item);
		}
	}

	/** The selected tab of the active folder, or null. */
	public TabItem getSelectedItem() {
		return getActiveFolder().getSelectedTabItem();
	}

	/** The content of the selected tab of the active folder, or null. */
	public TabContent getActiveTab() {
		TabItem item = getSelectedItem();
		return item == null ? null : item.getTabControl();
	}

	public TabContent getActiveTabContent() {
		return getActiveTab();
	}

	public TabContent getCurrentContent() {
		return getActiveTab();
	}

	public TabContent getContent() {
		return getActiveTab();
	}

	/** The tabs of all folders of this area, folder by folder. */
	public TabItem[] getTabItems() {
		List<TabItem> items = new ArrayList<>();
		for (DTabFolder folder : folderRegistry) {
			if (!folder.isDisposed()) {
				Collections.addAll(items, folder.getTabItems());
			}
		}
		return items.toArray(new TabItem[0]);
	}

	/** The content of the active tab when it is of the type, or null. */
	public TabContent findContent(Class<?> type) {
		TabContent content = getActiveTab();
		return type.isInstance(content) ? content : null;
	}

	/** The tab that shows the content, or null. */
	public TabItem findItemFor(TabContent content) {
		for (DTabFolder folder : folderRegistry) {
			if (!folder.isDisposed()) {
				TabItem item = folder.findItemFor(content);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Called (later) when a tab is gone: folders left empty are removed, except the last one of the
	 * main window, and the active folder's selection becomes the active tab.
	 */
	void itemDisposed(TabItem item) {
		// Iterates over a copy because removeFolder disposes folders, and their dispose listeners
		// remove them from the registry.
		for (DTabFolder folder : new ArrayList<>(folderRegistry)) {
			if (!folder.isDisposed() && folder.getItemCount() == 0
					&& (folder.getShell() != getShell() || liveFolders() > 1)) {
				removeFolder(folder);
			}
		}
		// This runs later, by which time the window may already be gone.
		if (root.isDisposed()) {
			return;
		}
		// getActiveFolder may create a new folder here if removal left none.
		TabItem selected = getActiveFolder().getSelectedTabItem();
		if (selected != null) {
			activateItem(selected);
		}
	}

	/** Called when a tab's text or tooltip changed; a window of its own is titled after its tab. */
	void itemChanged(TabItem item) {
		if (item.isDisposed()) {
			return;
		}
		Shell shell = item.getFolder().getShell();
		// Only a window of its own is retitled, and only after the tab it shows.
		if (shell != getShell() && item.getFolder().getSelection() == item) {
			shell.setText(item.getText());
		}
	}

	public boolean isMaximizeEnabled() {
		return maximizeEnabled;
	}

	public void setMaximizeEnabled(boolean maximizeEnabled) {
		this.maximizeEnabled = maximizeEnabled;
	}

	/** Shows or hides the tab area; with the moved-out windows too when asked. */
	public void setVisible(boolean visible, boolean includeWindows) {
		if (!root.isDisposed()) {
			root.setVisible(visible);
			// exclude keeps a hidden area from taking up room in a GridLayout.
			if (root.getLayoutData() instanceof GridData) {
				((GridData) root.getLayoutData()).exclude = !visible;
			}
		}
		if (includeWindows) {
			for (DTabFolder folder : folderRegistry) {
				if (!folder.isDisposed() && folder.getShell() != getShell()) {
					folder.getShell().setVisible(visible);
				}
			}
		}
		updateLayout();
	}

	/** Every open tab area runs the work that its shown tabs put off. */
	public static void reset() {
		for (TabFolderManager manager : OPEN) {
			if (!manager.isDisposed()) {
				manager.refreshTabs();
			}
		}
	}

	/** Runs the work that the shown tabs put off while they were hidden. */
	public void refreshTabs() {
		for (DTabFolder folder : new ArrayList<>(folderRegistry)) {
			if (!folder.isDisposed() && folder.getSelectedTabItem() != null) {
				folder.getSelectedTabItem().runPending();
			}
		}
	}

	/** Every folder shows a tab again: a folder without a selected tab selects its first one. */
	public void resetTabs() {
		for (DTabFolder folder : new ArrayList<>(folderRegistry)) {
			if (!folder.isDisposed() && folder.getSelection() == null && folder.getItemCount() > 0) {
				folder.setSelection(0);
			}
		}
		updateLayout();
	}

	/** Lays out the area (and the windows of moved-out tabs) again. */
	public void updateLayout() {
		if (!root.isDisposed()) {
			root.layout(true, true);
		}
		for (DTabFolder folder : folderRegistry) {
			if (!folder.isDisposed() && folder.getShell() != getShell()) {
				folder.getShell().layout(true, true);
			}
		}
	}

	// ---- splitting and moving --------------------------------------------------------------------

	/**
	 * Splits the folder: its selected tab moves into a new folder beside it, to the right for
	 * {@link SWT#HORIZONTAL} and below for {@link SWT#VERTICAL}. A folder with a single tab is not
	 * split.
	 */
	public void dispatchSplit(DTabFolder folder, int orientation) {
		// A folder with fewer than two tabs would be left empty after its tab moved out.
		if (folder == null || folder.isDisposed() || folder.getItemCount() < 2) {
			return;
		}
		TabItem item = folder.getSelectedTabItem();
		if (item == null) {
			return;
		}
		Composite parent = folder.getParent();
		DTabFolder added;
		// A parent pane with the same orientation just gets another pane; otherwise the folder is
		// wrapped in a new pane of that orientation.
		if (parent instanceof DTabSash sash && (sash.getOrientation() & orientation) != 0) {
			added = newFolder(sash);
			// SashForm lays its panes out in child order, so the new folder lands right after the
			// split one.
			added.moveBelow(folder);
		} else {
			DTabSash sash = new DTabSash(parent, orientation);
			// Placed at the folder's position before the folder is moved into it, so the new pane
			// takes the folder's place.
			sash.moveAbove(folder);
			folder.setParent(sash);
			added = newFolder(sash);
		}
		// Every pane gets weight 1: with three panes each takes a third.
		equalize(added.getParent());
		// The source keeps at least one tab, so it is not removed when the old item is disposed.
		item.moveTo(added, 0);
		updateLayout();
	}

	/** Moves the tab into a window of its own at the location (the cursor's when null). */
	public TabItem detach(TabItem item, Point location) {
		// The window's pane is not the root, so when its last folder is removed, removeFolder
		// hands the pane to sashCloser.
		Shell window = new Shell(getShell().getDisplay(), SWT.SHELL_TRIM);
		window.setLayout(new FillLayout());
		window.setImages(getShell().getImages());
		window.setText(item.getText());
		DTabSash sash = new DTabSash(window, SWT.HORIZONTAL);
		DTabFolder folder = newFolder(sash);
		window.addListener(SWT.Close, e -> {
			// The window goes once its last tab is closed; a refused close keeps it open.
			e.doit = false;
			// Iterates over a copy because closing tabs can remove folders from the registry.
			for (DTabFolder f : new ArrayList<>(folderRegistry)) {
				if (!f.isDisposed() && f.getShell() == window && !CTabUtils.closeAllTabs(f)) {
					return;
				}
			}
		});
		// The tab is moved in before the window is sized, handed to shellActivation and opened.
		TabItem moved = item.moveTo(folder, 0);
		window.setSize(DETACHED_SIZE);
		window.setLocation(location != null ? location : window.getDisplay().getCursorLocation());
		shellActivation.accept(folder);
		window.open();
		return moved;
	}

	/** Moves the tab into the folder at the index (a negative index appends). */
	public TabItem attach(TabItem item, DTabFolder folder, int index) {
		return item.moveTo(folder, index);
	}

	private int liveFolders() {
		// Counts only the folders in the main window; other windows' folders do not keep the main
		// window's last folder alive.
		return (int) folderRegistry.stream().filter(f -> !f.isDisposed() && f.getShell() == getShell()).count();
	}

	private static List<Control> panes(Composite sash) {
		List<Control> panes = new ArrayList<>();
		for (Control child : sash.getChildren()) {
			// SashForm adds its dividers as Sash children; they are not panes.
			if (!(child instanceof Sash)) {
				panes.add(child);
			}
		}
		return panes;
	}

	private static void equalize(Composite sash) {
		// Has no effect on a parent that is not a DTabSash.
		if (sash instanceof DTabSash form) {
			int[] weights = new int[panes(form).size()];
			Arrays.fill(weights, 1);
			form.setWeights(weights);
		}
	}

	/** Removes an empty folder, and the split panes (and window) that it leaves empty. */
	private void removeFolder(DTabFolder folder) {
		Composite parent = folder.getParent();
		folder.dispose();
		// Walks up, closing each pane left with no panes, and stops at the root, which is kept
		// even when empty.
		while (parent instanceof DTabSash sash && sash != root && panes(sash).isEmpty()) {
			Composite next = sash.getParent();
			sashCloser.accept(sash);
			parent = next;
		}
		if (!parent.isDisposed()) {
			parent.layout(true, true);
		}
		if (activeFolder == folder) {
			// Left null so that getActiveFolder picks another folder the next time it is asked.
			activeFolder = null;
		}
	}

	// ---- listeners -------------------------------------------------------------------------------

	/** Called for each window that tabs are moved out to, with its folder. */
	public void setShellActivation(Consumer<DTabFolder> shellActivation) {
		this.shellActivation = shellActivation == null ? folder -> {
		} : shellActivation;
	}

	/** The factory is given this area and makes a listener told whenever the active tab changes. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addSelectionListenerFactory(Function factory) {
		// The factory must return a SelectionListener; anything else fails with a
		// ClassCastException here, when it is added.
		selectionListeners.add((SelectionListener) factory.apply(this));
	}

	/** The factory is given this area and makes a listener told whenever a tab's content gets the focus. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addFocusListenerFactory(Function factory) {
		focusListeners.add((FocusListener) factory.apply(this));
	}

	private void fireSelection(DTabFolder folder, TabItem item) {
		Event event = new Event();
		event.widget = folder;
		event.item = item;
		event.display = folder.getDisplay();
		SelectionEvent selection = new SelectionEvent(event);
		// A copy, so a listener may add listeners while the event is sent.
		for (SelectionListener listener : new ArrayList<>(selectionListeners)) {
			listener.widgetSelected(selection);
		}
	}

	/** The folder that holds the focused control becomes the active one, with its selected tab. */
	private void focusChanged(Event event) {
		if (!(event.widget instanceof Control control)) {
			return;
		}
		// Walks up from the focused control; the check on getController skips folders of other
		// areas, which the display-wide filter also reports.
		for (Control c = control; c != null; c = c.getParent()) {
			if (c instanceof DTabFolder folder && folder.getController() == this) {
				if (folder != activeFolder) {
					TabItem selected = folder.getSelectedTabItem();
					if (selected != null) {
						activateItem(selected);
					} else {
						// An empty folder becomes active without a selection event.
						activeFolder = folder;
					}
				}
				FocusEvent focus = new FocusEvent(event);
				for (FocusListener listener : new ArrayList<>(focusListeners)) {
					listener.focusGained(focus);
				}
				return;
			}
		}
	}

	// ---- dragging --------------------------------------------------------------------------------

	/**
	 * A tab being dragged: the folder under the pointer shows where it would drop; releasing the
	 * button moves it there, or into a window of its own when the pointer is outside every window of
	 * the area. Escape cancels.
	 */
	private final class TabDrag implements Listener {

		private final TabItem item;
		private final Display display;
		private DTabFolder target;
		private int index = -1;

		TabDrag(TabItem item) {
			this.item = item;
			this.display = item.getDisplay();
		}

		void start() {
			// Filters on the display follow the pointer outside the folder, and outside the
			// window, until the button is released.
			item.getFolder().setDragging(true);
			display.addFilter(SWT.MouseMove, this);
			display.addFilter(SWT.MouseUp, this);
			display.addFilter(SWT.KeyDown, this);
		}

		private void stop() {
			display.removeFilter(SWT.MouseMove, this);
			display.removeFilter(SWT.MouseUp, this);
			display.removeFilter(SWT.KeyDown, this);
			// Every folder is cleared, since any of them may have shown the drop indicator during
			// the drag.
			for (DTabFolder folder : folderRegistry) {
				if (!folder.isDisposed()) {
					folder.setDragging(false);
					folder.clearDropIndicator();
				}
			}
		}

		@Override
		public void handleEvent(Event event) {
			// A tab closed during the drag ends it.
			if (item.isDisposed()) {
				stop();
				return;
			}
			switch (event.type) {
				case SWT.MouseMove -> track(display.getCursorLocation());
				case SWT.KeyDown -> {
					if (event.keyCode == SWT.ESC) {
						stop();
					}
				}
				case SWT.MouseUp -> {
					Point cursor = display.getCursorLocation();
					// Tracked once more at release, so the drop uses the final position even
					// without a last MouseMove.
					track(cursor);
					// Filters are removed before drop, which may move the tab and open a new
					// window.
					stop();
					drop(cursor);
				}
				default -> {
				}
			}
		}

		private void track(Point cursor) {
			target = null;
			index = -1;
			for (DTabFolder folder : folderRegistry) {
				if (folder.isDisposed() || !folder.isVisible()) {
					continue;
				}
				Point local = folder.toControl(cursor);
				// Only the tab strip, plus 2 pixels, counts as a drop area; the first matching
				// folder in registry order wins when folders overlap.
				Rectangle header = new Rectangle(0, 0, folder.getSize().x, folder.getTabHeight() + 2);
				if (target == null && header.contains(local)) {
					target = folder;
					index = folder.computeDropIndex(local);
				} else {
					folder.computeDropIndex(null);
				}
			}
		}

		private void drop(Point cursor) {
			DTabFolder source = item.getFolder();
			if (target != null && index >= 0) {
				if (target == source) {
					int current = source.indexOf(item);
					// Dropping a tab just before or after itself leaves it in place: a tab at 2
					// stays put for index 2 or 3.
					if (index != current && index != current + 1) {
						item.moveTo(target, index);
					}
				} else {
					item.moveTo(target, index);
				}
			} else if (outsideWindows(cursor) && (source.getItemCount() > 1 || source.getShell() == getShell())) {
				detach(item, cursor);
			}
		}

		private boolean outsideWindows(Point cursor) {
			for (DTabFolder folder : folderRegistry) {
				if (!folder.isDisposed() && folder.getShell().getBounds().contains(cursor)) {
					return false;
				}
			}
			// The main window counts too, even when it holds no folder.
			return !getShell().getBounds().contains(cursor);
		}
	}
}
