/*
 * Lays out a source tree, a narrow connector canvas and a target tree in one row and keeps them
 * working together. Selecting an item in the right tree makes it the active view and selects, in
 * the left tree, the item showing its linked node, while a TreeItemSelectionAdapter handles the
 * left tree's selections. Expanding or collapsing either tree, a focus change or a new pair of
 * documents repaints the canvas through TreeConnectorPainter. The helpers at the end draw dashed
 * lines, curves and arrows on a GC.
 */
package app.docs.compare.tree;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.restore.model.DocumentId;
import app.utils.DocsOptions;
import app.utils.docsview.CommandHandler;
import app.utils.docsview.DocsQueryType;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;

/**
 * The source and the target document of a compared pair side by side, with lines between the
 * fields that correspond. Selecting a field selects its counterpart; the trees scroll together.
 */
public class ComparisonPanel extends Composite {

	final DocsComparisonView leftView;
	final DocsComparisonView rightView;
	final Canvas canvas;
	DocsComparisonView activeView;

	/** Documents whose _id moved, and documents changed by the last synchronisation. */
	final Set<DocumentId> movedIds = new HashSet<>();
	final Set<DocumentId> changedIds = new HashSet<>();
	boolean dashLines = false;

	public ComparisonPanel(Composite parent, ComparisonController controller, CommandHandler handler,
			DocsOptions options) {
		super(parent, SWT.NONE);
		// Three columns hold the left tree, the canvas and the right tree; zero margins and
		// spacing let the canvas touch both trees.
		final GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		leftView = new DocsComparisonView(this, DocsQueryType.DEFAULT, handler, options);
		leftView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		canvas = new Canvas(this, SWT.DOUBLE_BUFFERED);
		final GridData canvasData = new GridData(SWT.FILL, SWT.FILL, false, true);
		// The canvas keeps a fixed 36-pixel width and does not grab horizontal space, so the trees
		// share all extra width.
		canvasData.widthHint = 36;
		canvas.setLayoutData(canvasData);
		rightView = new DocsComparisonView(this, DocsQueryType.DEFAULT, handler, options);
		rightView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The left view counts as active until a focus change or a right-tree selection replaces
		// it.
		activeView = leftView;

		canvas.addPaintListener(new TreeConnectorPainter(this));
		leftView.getTree().addSelectionListener(new TreeItemSelectionAdapter(this));
		rightView.getTree().addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				activeView = rightView;
				// Only items whose data is a DocumentNode with a linked node are mirrored, and the
				// search walks only expanded left items, so a counterpart under a collapsed row
				// stays unselected.
				if (e.item != null && e.item.getData() instanceof DocumentNode node && node.getLinkedNode() != null) {
					selectMatchingItem(leftView.getTree().getItems(), node.getLinkedNode(), leftView.getTree());
				}
			}
		});
		leftView.getTree().addFocusListener(new FocusRefreshAdapter(this));
		rightView.getTree().addFocusListener(new FocusRefreshAdapter(this));
		// With a null controller the trees are not scrolled together and no controller learns of
		// the left view.
		if (controller != null) {
			controller.leftView = leftView;
			ScrollSyncUtil.syncScrolling(controller, leftView, rightView);
		}
		final org.eclipse.swt.events.TreeListener redraw = new org.eclipse.swt.events.TreeAdapter() {
			@Override
			public void treeExpanded(org.eclipse.swt.events.TreeEvent e) {
				// The repaint is queued with asyncExec so it runs after the tree has finished the
				// expansion that fired this event.
				getDisplay().asyncExec(() -> redrawLines());
			}

			@Override
			public void treeCollapsed(org.eclipse.swt.events.TreeEvent e) {
				getDisplay().asyncExec(() -> redrawLines());
			}
		};
		leftView.getTree().addTreeListener(redraw);
		rightView.getTree().addTreeListener(redraw);
	}

	/** Shows a pair; either side may be null for a document present on one side only. */
	public void setDocuments(DocumentAttribute source, DocumentAttribute target) {
		leftView.setDocument(source);
		rightView.setDocument(target);
		// The repaint comes after both sides are set, so the lines are drawn for the new pair.
		redrawLines();
	}

	public DocsComparisonView getLeftView() {
		return leftView;
	}

	public DocsComparisonView getRightView() {
		return rightView;
	}

	/** The view that last had the focus. */
	public DocsComparisonView getActiveView() {
		return activeView;
	}

	void activateView() {
		// If neither tree has focus, the active view stays the one chosen last.
		if (leftView.getTree().isFocusControl()) {
			activeView = leftView;
		} else if (rightView.getTree().isFocusControl()) {
			activeView = rightView;
		}
		redrawLines();
	}

	void redrawLines() {
		// Queued repaints can run after the panel is gone, so a disposed canvas is skipped.
		if (!canvas.isDisposed()) {
			canvas.redraw();
		}
	}

	/** Selects and reveals the item showing the node, searching the expanded items. */
	boolean selectMatchingItem(TreeItem[] items, DocumentNode node, Tree tree) {
		for (TreeItem item : items) {
			if (item.getData() == node) {
				tree.setSelection(item);
				tree.showItem(item);
				redrawLines();
				return true;
			}
			// The search is depth-first, descends only into expanded items and stops at the first
			// match, so the first item in display order wins.
			if (item.getExpanded() && selectMatchingItem(item.getItems(), node, tree)) {
				return true;
			}
		}
		return false;
	}

	/** The shown items by the node they show, including the items of expanded rows. */
	static Map<DocumentNode, TreeItem> indexByNode(TreeItem[] items) {
		// Nodes are keyed by reference, so two equal but distinct nodes get separate entries;
		// children of collapsed rows are not indexed.
		final Map<DocumentNode, TreeItem> index = new IdentityHashMap<>();
		collect(items, index);
		return index;
	}

	private static void collect(TreeItem[] items, Map<DocumentNode, TreeItem> index) {
		for (TreeItem item : items) {
			if (item.getData() instanceof DocumentNode node) {
				index.put(node, item);
			}
			if (item.getExpanded()) {
				collect(item.getItems(), index);
			}
		}
	}

	void drawDashed(GC gc, int x1, int y1, int x2, int y2) {
		// The solid style is restored afterwards so later drawing on the same GC is not dashed.
		gc.setLineStyle(SWT.LINE_DASH);
		gc.drawLine(x1, y1, x2, y2);
		gc.setLineStyle(SWT.LINE_SOLID);
	}

	void drawCurve(GC gc, int x1, int y1, int x2, int y2) {
		// Both control points sit at the middle x, at the start and end heights, so the curve
		// leaves and enters horizontally; from (0,10) to (36,50) they are (18,10) and (18,50).
		final int mid = (x1 + x2) / 2;
		final org.eclipse.swt.graphics.Path path = new org.eclipse.swt.graphics.Path(getDisplay());
		try {
			path.moveTo(x1, y1);
			path.cubicTo(mid, y1, mid, y2, x2, y2);
			gc.drawPath(path);
		} finally {
			// A Path holds a native resource, so it is disposed even when drawing throws.
			path.dispose();
		}
	}

	void drawArrow(GC gc, int x1, int y1, int x2, int y2, int headLength, double headAngle) {
		gc.drawLine(x1, y1, x2, y2);
		// The two head corners lie headLength back from the tip, at headAngle either side of the
		// shaft; from (0,0) to (30,0) with length 8 and angle π/6 they round to (23,4) and
		// (23,-4).
		final double angle = Math.atan2(y2 - y1, x2 - x1);
		final int xa = (int) Math.round(x2 - headLength * Math.cos(angle - headAngle));
		final int ya = (int) Math.round(y2 - headLength * Math.sin(angle - headAngle));
		final int xb = (int) Math.round(x2 - headLength * Math.cos(angle + headAngle));
		final int yb = (int) Math.round(y2 - headLength * Math.sin(angle + headAngle));
		gc.fillPolygon(new int[] { x2, y2, xa, ya, xb, yb });
	}
}
