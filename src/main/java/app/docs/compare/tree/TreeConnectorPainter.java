/*
 * On each paint of the panel's canvas, draws one connector per linked pair of items between the
 * left and right trees. For each left item, it finds the right item of the linked node, maps both
 * row midpoints into canvas coordinates and draws an arrow, a curve, a dashed line or a plain
 * line. Which one is chosen depends on whether the document id is in the panel's movedIds or
 * changedIds, or on the dashLines flag. The panel's sets are only read, never changed.
 */
package app.docs.compare.tree;

import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

import app.restore.model.DocumentId;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.gui.theming.ThemeSettings;

/**
 * Paint listener that draws connector lines between linked items of the two trees.
 */
class TreeConnectorPainter implements PaintListener {

    final ComparisonPanel panel;


    TreeConnectorPainter( ComparisonPanel panel ) {
        this.panel = panel;
    }


    @Override
    public void paintControl( PaintEvent e ) {
        // Item heights are compared on every paint; layout(true, true) re-lays out each tree's
        // parent together with all of its descendants.
        if ( panel.leftView.getTreeView().getTree().getItemHeight()
                != panel.rightView.getTreeView().getTree().getItemHeight() ) {
            // Re-layout both trees while their item heights differ
            panel.leftView.getTree().getParent().layout( true, true );
            panel.rightView.getTree().getParent().layout( true , true );
        }

        // Left items are walked in index order, while right items are keyed by node so each linked
        // node finds its counterpart with one map lookup.
        final Collection<TreeItem> left = ComparisonPanel.indexByNode(
                panel.leftView.getTreeView().getTree().getItems() ).values();
        final Map<DocumentNode, TreeItem> right = ComparisonPanel
                .indexByNode( panel.rightView.getTreeView().getTree()
                        .getItems() );

        for ( final TreeItem item : left ) {

            // Each item's data must be a DocumentNode, or this cast throws a ClassCastException.
            final DocumentNode node = (DocumentNode) item.getData();

            // A pair is drawn only when the left node is linked, has a linked node, that node has
            // an item on the right, and the left path is not matched by the left view's ignore
            // filter.
            if ( !node.isLinked() ) {
                continue;
            }

            final DocumentNode linkedNode = node.getLinkedNode();

            if ( null == linkedNode ) {
                continue;
            }

            final TreeItem linkedItem = right.get( linkedNode );

            if ( linkedItem == null ) {
                continue;
            }

            if ( panel.leftView.ignoreFilter.matchesPath( node.getPath() ) ) {
                continue;
            }

            // Both ends of each drawn pair get black text.
            item.setForeground( panel.getDisplay().getSystemColor( SWT.COLOR_BLACK ) );
            linkedItem.setForeground( panel.getDisplay().getSystemColor( SWT.COLOR_BLACK ) );

            final Rectangle bound = item.getBounds();
            final Rectangle linkedBound = linkedItem.getBounds();

            final Rectangle leftViewRect = panel.leftView.getBounds();
            final Rectangle rightViewRect = panel.rightView.getBounds();

            // The left end's x is the left view's right edge less 2 pixels, and the right end's x
            // is the right view's left edge; both start in panel coordinates and are turned into
            // display coordinates.
            Point leftPoint = panel.toDisplay(
                    leftViewRect.x - 2, leftViewRect.y );
            final Point rightPoint = panel.toDisplay(
                    rightViewRect.x,rightViewRect.y  );

            // Each end's y is its row's vertical middle: an item at y 40 with height 18 gives 49.
            final int y = bound.y + bound.height / 2;
            final int yy = linkedBound.y + linkedBound.height / 2;

            Point treeLeft = panel.leftView.getTreeView().getTree().toDisplay( 0, y );
            final Point treeRight = panel.rightView.getTreeView().getTree().toDisplay( 0, yy );

            // Both ends go from display to canvas coordinates so the line is drawn in the canvas's
            // own space.
            leftPoint = panel.canvas.toControl( leftPoint.x + leftViewRect.width, treeLeft.y );
            final Point rightPoint2 = panel.canvas.toControl( rightPoint.x, treeRight.y );

            e.gc.setAntialias( SWT.ON );
            e.gc.setLineWidth( 1 );
            // White on a dark theme and black otherwise; the background is set as well, because GC
            // fill operations use it.
            boolean dark = ThemeSettings.INSTANCE.isDarkTheme();
            e.gc.setForeground( panel.getDisplay().getSystemColor(
                    (dark ? SWT.COLOR_WHITE : SWT.COLOR_BLACK) ) );
            e.gc.setBackground( panel.getDisplay().getSystemColor(
                    (dark ? SWT.COLOR_WHITE : SWT.COLOR_BLACK) ) );

            final DocumentAttribute at = node.getAttribute();

            // Only nodes under an attribute with an id node get a document id; all others go to
            // the dashed or plain line.
            final DocumentId docId = at == null || at.getNode() == null ? null : DocumentId.fromChange( at );
            // A moved id takes precedence over a changed id, and both take precedence over the
            // dashLines setting.
            if ( docId != null && panel.movedIds.contains( docId ) ) {
                panel.drawArrow(
                        e.gc,
                        leftPoint.x, leftPoint.y,
                        rightPoint2.x, rightPoint2.y,
                        8, Math.toRadians( 40 ) );
            } else if ( docId != null && panel.changedIds.contains( docId ) ) {
                panel.drawCurve(
                        e.gc,
                        leftPoint.x, leftPoint.y,
                        rightPoint2.x, rightPoint2.y );
            } else if ( panel.dashLines ) {
                panel.drawDashed(
                        e.gc,
                        leftPoint.x, leftPoint.y,
                        rightPoint2.x, rightPoint2.y );
            } else {
                e.gc.drawLine(
                        leftPoint.x, leftPoint.y,
                        rightPoint2.x, rightPoint2.y );
            }
        }
    }

}
