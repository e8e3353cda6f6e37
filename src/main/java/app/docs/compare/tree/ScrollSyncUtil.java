/*
 * Static helpers for the comparison controller. One builds its wheel listener, one ties the
 * scrolling of the source and target trees together, and one sorts the controller's diff rows into
 * changes, removals and insertions for a chosen side. syncScrolling only adds listeners and keeps
 * no state, so calling it twice for the same trees adds a second set.
 */
package app.docs.compare.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;

import eldanex.compare.row.DiffRow;
import app.utils.PlatformUtils;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentNode;
import t3.utils.sync.Side;
import t3.utils.sync.SyncPair;

public class ScrollSyncUtil {

    /**
     * Builds a new listener on each call; nothing is cached here.
     */
    static Listener createScrollListener( ComparisonController controller ) {
        return new ScrollWheelListener( controller );
    }


    static void syncScrolling( ComparisonController controller, DocsComparisonView source, DocsComparisonView target ) {
        final Tree sourceTree =  source.getTreeView().getTree();
        final Tree targetTree =  target.getTreeView().getTree();

        // On Linux only the source tree is hooked: a VerticalScrollSyncListener on its vertical
        // bar, given the target bar first, and a wheel listener that copies one bar's selection to
        // the other and then calls controller.onScroll.
        if ( PlatformUtils.isLinux() ) {
            final ScrollBar sourceBar = sourceTree.getVerticalBar();
            final ScrollBar targetBar = targetTree.getVerticalBar();
            final VerticalScrollSyncListener selectionListener = new VerticalScrollSyncListener( targetBar, sourceBar, controller );

            final MouseWheelListener scrollListener = (MouseEvent mouseEvent) -> {
                if ( mouseEvent.getSource().equals( targetBar) ) {
                    sourceBar.setSelection( targetBar.getSelection() );
                } else {
                    targetBar.setSelection( sourceBar.getSelection() );
                }

                controller.onScroll();
            };

            sourceBar.addSelectionListener( selectionListener );
            sourceTree.addMouseWheelListener( scrollListener );
        } else {
            final ScrollBar vcBar = sourceTree.getVerticalBar();
            final ScrollBar hsBar = sourceTree.getHorizontalBar();
            LeftScrollSyncListener leftScrollSyncListener =
                    new LeftScrollSyncListener( controller, sourceTree, targetTree );

            vcBar.addSelectionListener( leftScrollSyncListener );
            hsBar.addSelectionListener( leftScrollSyncListener );

            MouseWheelListener leftWheel = mouseEvent -> controller.syncTrees( sourceTree, targetTree );
            sourceTree.addMouseWheelListener( leftWheel );

            final ScrollBar vcBar2 = targetTree.getVerticalBar();
            final ScrollBar hsBar2 = targetTree.getHorizontalBar();
            RightScrollSyncListener rightScrollSyncListener =
                    new RightScrollSyncListener( controller, targetTree, sourceTree );

            hsBar2.addSelectionListener( rightScrollSyncListener );
            vcBar2.addSelectionListener( rightScrollSyncListener );

            MouseWheelListener rightWheel = mouseEvent -> controller.syncTrees( targetTree, sourceTree );
            targetTree.addMouseWheelListener( rightWheel );
        }
    }


    /**
     * Walks controller.rows once in order, so each list keeps row order; rows whose type is not in
     * selectedKinds are dropped, and an empty set gives three empty lists.
     */
    static SyncSelection collectDifferences( ComparisonController controller, Side side, Set<DiffType> selectedKinds ) {
        List<SyncPair> changes = new ArrayList<>();
        List<Object> removals = new ArrayList<>();
        List<Object> insertions = new ArrayList<>();

        for ( final DiffRow row : controller.rows ) {
            final DiffType type = row.getType();

            if ( !selectedKinds.contains( type ) ) {
                continue;
            }

            switch ( type ) {
                // Differing rows pair the source and target values whatever the side.
                case DIFFERING:
                    changes.add( new SyncPair(
                            row.getSourceValue(),
                            row.getTargetValue() ) );
                    break;
                // One-sided rows read as edits to the chosen side: with Side.SOURCE a source-only
                // value is listed for removal and a target-only value for insertion; with
                // Side.TARGET the roles swap.
                case SOURCE_ONLY:
                    addForSide( row, side, removals, insertions );
                    break;
                case TARGET_ONLY:
                    addForOppositeSide( row, side, removals, insertions );
                    break;
                // Any other diff type adds nothing, even when it is in selectedKinds.
                default:
                    break;
            }
        }

        return new SyncSelection( changes, removals, insertions );
    }


    /**
     * Any side other than SOURCE takes the insertion branch, so a null side behaves like TARGET.
     */
    private static void addForSide( DiffRow row, Side side, List<Object> removals, List<Object> insertions ) {
        if ( side == Side.SOURCE ) {
            removals.add( row.getSourceValue() );
        } else {
            insertions.add( row.getSourceValue() );
        }
    }


    /**
     * Mirror of addForSide for target-only rows, always taking the target value.
     */
    private static void addForOppositeSide( DiffRow row, Side side, List<Object> removals, List<Object> insertions ) {
        if ( side == Side.SOURCE ) {
            insertions.add( row.getTargetValue() );
        } else {
            removals.add( row.getTargetValue() );
        }
    }

}
