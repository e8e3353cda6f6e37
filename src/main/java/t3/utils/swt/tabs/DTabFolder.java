/*
 * A tab folder owned by one TabFolderManager, which adds itself to that manager's folder registry
 * when built and hands its items out as TabItem. During a tab drag the manager calls
 * computeDropIndex with the pointer position to get an insertion index, and the folder paints a
 * marker there until clearDropIndicator or a null point removes it. The overridden CTabFolder item
 * accessors go through the typed TabItem accessors, so base-class code also receives TabItem
 * objects.
 */
package t3.utils.swt.tabs;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import t3.utils.swt.BaseTabFolder;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.ColorCache;
import t3.utils.gui.theming.Theme;
import app.utils.LayoutContainer;

public final class DTabFolder extends BaseTabFolder implements LayoutContainer {

	private static int nextFolderId = 0;
	/**
	 * Numbers come from a static counter starting at 0 and appear only in toString, e.g. "DTF.0"
	 * for the first folder.
	 */
	private final int folderId = nextFolderId++;
	private final TabFolderManager controller;
	private boolean dragging = false;
	private Point dropPoint = null;

	/**
	 * Height of the tab the marker sits beside, set by computeDropIndex and used to size the
	 * marker.
	 */
	private int dropHeight;

	DTabFolder(TabFolderManager controller, Composite parent) {
		super(parent, false);
		this.controller = controller;

		addPaintListener(this::paintDropIndicator);
		controller.getFolderRegistry().add(this);
	}

	// Draws the drag and drop indicator
	private void paintDropIndicator(PaintEvent e) {
		if (dropPoint == null)
			return;

		GC gc = e.gc;
		final Color color = Theme.getColor("tab-drag-indicator", ColorCache.get(235, 87, 87));
		gc.setBackground(color);
		int diameter = SwtUtils.scale(5);
		// Two dots, one at the tab's bottom edge and one at its top, joined by a one-pixel line;
		// with diameter 5 and dropHeight 24 the line starts 22 above dropPoint.y and is 19 high.
		gc.fillArc(dropPoint.x - diameter/2, dropPoint.y - diameter, diameter, diameter, 0, 360);
		gc.fillArc(dropPoint.x - diameter/2, dropPoint.y - dropHeight, diameter, diameter, 0, 360);
		gc.fillRectangle(dropPoint.x, dropPoint.y - dropHeight + diameter/2, SwtUtils.scale(1), dropHeight - diameter);
	}

	/**
	 * Each call adds the given listener and then the marker painter after it, so the marker is
	 * painted after that listener's drawing.
	 */
	@Override
	public void addPaintListener(PaintListener listener) {
		removePaintListener(this::paintDropIndicator);
		super.addPaintListener(listener);
		super.addPaintListener(this::paintDropIndicator);
	}

	public Point getAbsoluteLocation() {
		return getParent().toDisplay(getLocation());
	}

	/**
	 * Returns -1 for a null point and 0 for an empty folder, both without a marker. Otherwise the
	 * tab under the point, or the last tab when there is none, decides: its left half inserts
	 * before it, its right half after it. Example: tab 2 at x=100, width 80, point x=150 gives
	 * index 3 and a marker at x=180.
	 */
	int computeDropIndex(Point point) {
		int index = -1;
		Point dropPoint = null;

		if (point != null) {
			if (getItemCount() == 0) {
				index = 0;
			} else {
				TabItem widget = getItemAtPoint(point);

				if (widget == null) {
					widget = getItemAtIndex(getItemCount() - 1);
				}

				index = indexOf(widget);
				Rectangle r = widget.getBounds();
				Rectangle top = new Rectangle(r.x, r.y, r.width / 2, r.height);
				if (top.contains(point)) { // left part
					dropPoint = new Point(r.x, r.y + r.height);
				} else { // right part
					dropPoint = new Point(r.x + r.width, r.y + r.height);
					index++;
				}
				dropHeight = r.height;
			}
		}

		// Redraws only when the marker actually moves, so repeated mouse moves over the same half
		// of a tab do not repaint the folder.
		if (this.dropPoint != dropPoint &&
				(this.dropPoint == null || ! this.dropPoint.equals(dropPoint))) {
			this.dropPoint = dropPoint;
			redraw();
		}

		return index;
	}

	void clearDropIndicator() {
		dropPoint = null;
		redraw();
	}

	@Override
	public String toString() {
		return "DTF." + folderId;
	}

	public TabItem getSelectedTabItem() {
		return (TabItem) super.getSelection();
	}

	public TabItem[] getTabItems() {
		CTabItem[] items = super.getItems();
		return Arrays.asList(items).stream().map(e -> (TabItem) e).collect(Collectors.toList()).toArray(new TabItem[items.length]);
	}

	public TabItem getItemAtPoint(Point point) {
		return (TabItem) super.getItem(point);
	}

	public TabItem getItemAtIndex(int index) {
		// return value mapping
		return (TabItem) super.getItem(index);
	}


	/**
	 * Walks up from the focused control to the first TabContent that has a tab in any of the
	 * manager's folders and activates that tab; without one, the first tab of this folder is
	 * activated.
	 */
	@Override
	public void focusActiveItem() {
		// look for the tab contents that contain the focus control
		Control focus = Display.getCurrent().getFocusControl();
		while (focus != null && ! focus.isDisposed()) {
			if (focus instanceof TabContent) {
				TabItem item = controller.findItemFor((TabContent) focus);
				if (item != null) {
					controller.activateItem(item);
					return;
				}
			}
			focus = focus.getParent();
		}

		TabItem[] items = getTabItems();
		if (items.length > 0) {
			controller.activateItem(items[0]);
		}
	}

	public TabFolderManager getController() {
		return controller;
	}

	public TabFolderManager getManager() {
		return controller;
	}

	/** The controller, which creates the tabs of this folder. */
	public TabFolderManager getTabFactory() {
		return controller;
	}

	/**
	 * False as soon as one tab refuses to close; an empty folder gives true.
	 */
	public boolean allItemsClosable() {
		for(TabItem item: getTabItems()) {
			if(! app.utils.CTabUtils.canCloseTab(item)) {
				return false;
			}
		}
		return true;
	}

	public TabItem findItemFor(TabContent content) {
		for (TabItem item : getTabItems()) {
			if(item.getTabControl() == content) {
				return item;
			}
		}
		return null;
	}

	boolean isDragging() {
		return dragging;
	}

	void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	/**
	 * Base-class callers of these four methods get the same TabItem objects as the typed
	 * accessors.
	 */
	@Override
	public CTabItem getSelection() {
		return getSelectedTabItem();
	}

	@Override
	public CTabItem[] getItems() {
		return getTabItems();
	}

	@Override
	public CTabItem getItem(Point point) {
		return getItemAtPoint(point);
	}

	@Override
	public CTabItem getItem(int index) {
		return getItemAtIndex(index);
	}

}
