/*
 * Adds a toolbar button that opens a borderless popup listing the project connections, each with a
 * drag-handle icon, so rows can be reordered by dragging. The button's selection listener and the
 * drag and drop listeners get this object and use its package-private table, selection holder and
 * helper methods. The popup steps depend on each other: createPopup must run before populateTable,
 * which needs the shell as the table's parent. setupDragAndDrop needs the table that populateTable
 * builds, and showPopup needs the shell. hidePopup hides the shell and disposes it shortly after.
 */
package t3.utils.connlist;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.GlobalToolBar;
import app.session.AccessManagerProject;
import app.session.AccessManagerProjects;
import app.utils.PlatformUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.GridLayoutBuilder;

public class ConnectionDropdown {
	/**
	 * Resolved once when the class loads; Display.getCurrent() is null off the UI thread, so the
	 * class must first be touched on the UI thread.
	 */
	private static final Color BORDER_COLOR = Theme.getColor("smooth-border", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	private final ToolBar toolBar;
	/**
	 * Shared with the listeners built in init and setupDragAndDrop; the index starts at -1.
	 */
	final SelectionHolder selectionHolder = new SelectionHolder();
	private Shell popupShell;
	Table table;

	public ConnectionDropdown(ToolBar toolBar) {
		this.toolBar = toolBar;
	}

	public void init() {
		ToolItem reorderItem = new ToolItem(toolBar, SWT.PUSH);
		reorderItem.setImage(t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.Reorder));

		reorderItem.addSelectionListener(new ReorderSelectionListener(this, reorderItem));
	}

	final void createPopup() {
		popupShell = new Shell(toolBar.getDisplay(), SWT.TOOL | SWT.BORDER);
		popupShell.setBackground(toolBar.getBackground());
		popupShell.setForeground(toolBar.getForeground());

		Layout layout = GridLayoutBuilder.create().margins(10, 5, 5, 0).build();
		popupShell.setLayout(layout);

		popupShell.addMouseListener(new PopupMouseListener(this));

		// The custom border is painted only on Windows and only when the theme settings ask for
		// it.
		if (PlatformUtils.isWindows() && ThemeSettings.INSTANCE.drawsCustomBorder()) popupShell.addPaintListener(this::paintBorder);
	}

	final void populateTable(AccessManagerProjects connectionTree) {
		table = new Table(popupShell, SWT.SINGLE | SWT.FULL_SELECTION);
		table.setBackground(toolBar.getBackground());
		table.setForeground(toolBar.getForeground());
		table.setHeaderVisible(false);
		table.setLinesVisible(false);

		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(tableGridData);

		// Fixes every row at 22 pixels high.
		table.addListener(SWT.MeasureItem, event -> event.height = 22);

		Image dragHandleImage = t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.Draggable);

		List<AccessManagerProject> connections = connectionTree.getConnections();

		for (AccessManagerProject connection : connections) {
			TableItem tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(nodeLabel(connection));
			tableItem.setImage(dragHandleImage);
		}
	}

	private String nodeLabel(AccessManagerProject node) {
		// The leading space keeps the name apart from the drag-handle image in the same cell.
		return " " + node.getConnection().getName();
	}

	final void showPopup(ToolItem reorderItem) {
		Rectangle reorderItemBounds = reorderItem.getBounds();
		// Places the popup below the button's left edge, pushed down by the toolbar's menu offset,
		// converted to display coordinates.
		Point location = toolBar.toDisplay(reorderItemBounds.x, reorderItemBounds.height + GlobalToolBar.MENU_Y_OFFSET);
		popupShell.setLocation(location);
		popupShell.pack();
		popupShell.open();
	}

	final void setupDragAndDrop(final AccessManagerProjects connectionTree) {
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};

		DragSource dragSource = new DragSource(table, DND.DROP_MOVE);
		dragSource.setTransfer(types);
		dragSource.addDragListener(new ProjectDragListener(this, connectionTree));

		DropTarget dropTarget = new DropTarget(table, DND.DROP_MOVE);
		dropTarget.setTransfer(types);
		dropTarget.addDropListener(new ConnectionDropListener(this, connectionTree));
	}

	/**
	 * Maps a drop point to a row index; a point below the last row counts as the last row, so an
	 * empty table gives -1.
	 */
	private int indexAt(DropTargetEvent event) {
		Point localPoint = table.toControl(event.x, event.y);
		TableItem item = table.getItem(localPoint);
		return item != null ? table.indexOf(item) : table.getItemCount() - 1;
	}

	/**
	 * Rejects any -1 index and any move onto the same row: (2, 2) and (-1, 0) are false, (0, 3) is
	 * true.
	 */
	final boolean isValidMove(int sourceIndex, int targetIndex) {
		return sourceIndex >= 0 && targetIndex >= 0 && sourceIndex != targetIndex;
	}

	private void paintBorder(PaintEvent e) {
		GC gc = e.gc;
		gc.setLineWidth(2);
		gc.setForeground(BORDER_COLOR);

		Rectangle bounds = popupShell.getBounds();
		// Uses the shell's full width and height with a two-pixel line, so the outline lies on the
		// shell's edges.
		gc.drawRectangle(0, 0, bounds.width, bounds.height);
	}

	final void hidePopup() {
		if (popupShell == null || popupShell.isDisposed()) return;

		popupShell.setVisible(false);
		// Hiding takes the popup off screen at once; the shell itself is disposed 100 ms later
		// through the display timer.
		toolBar.getDisplay().timerExec(100, popupShell::dispose);
	}
}
