/*
 * Shows a stats popup for the tree item under the mouse. installListeners adds a hover-track
 * listener built on this object, and a move listener that closes the popup once the pointer is
 * over data other than the item it shows. shownData and tooltip hold the item and popup on show;
 * the popup's close callback resets both. Stats are fetched asynchronously, and the result is
 * applied on the UI thread only while the same popup is still current.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.PlatformUtils;
import t3.utils.gui.HoverPopup;
import t3.utils.connlist.ColorableItem;
import t3.utils.swt.SwtUtils;

/**
 * Shows stats tooltips when hovering over tree items.
 */
final class TreeStatsTooltip {

    private final Tree tree;
    /**
     * Compared by identity with the data of the item under the mouse, not by equals.
     */
    private ColorableItem shownData = null;
    HoverPopup tooltip = null;

    TreeStatsTooltip(Tree tree) {
        this.tree = tree;
    }

    void installListeners() {
        this.tree.addMouseTrackListener(new HoverTrackListener(this));

        // Over empty tree space the data is null, which differs from shownData while a popup is
        // open, so the popup closes there too.
        this.tree.addMouseMoveListener(e -> {
            TreeItem item = this.tree.getItem(new Point(e.x, e.y));
            Object data = item == null ? null : item.getData();
            if (this.shownData != data) {
                hideTooltip();
            }
        });
    }

    void handleHover(MouseEvent e) {
        TreeItem item = this.tree.getItem(new Point(e.x, e.y));
        if (item == null) {
            hideIfShowing();
            return;
        }

        Object data = item.getData();
        // Hovering the item already shown keeps the popup instead of rebuilding it.
        if (this.shownData == data) {
            // still showing the tooltip of the same item
            return;
        }

        hideTooltip();

        // Items that are not ColorableItem get no popup.
        if (data instanceof ColorableItem coItem) {
            showStatsFor(coItem, e);
        }
    }

    private void hideIfShowing() {
        if (this.shownData != null) {
            hideTooltip();
        }
    }

    private void showStatsFor(ColorableItem item, MouseEvent e) {
        if (!item.hasStats()) {
            // tooltip stats not supported
            return;
        }

        // The focused control is captured before the popup opens so focus can be handed back
        // afterwards.
        Control focusControl = this.tree.getDisplay().getFocusControl();
        this.shownData = item;
        // The refresh callback reloads with loadNow set to true; the close callback clears both
        // fields, so the next hover starts fresh.
        this.tooltip = new HoverPopup(this.tree
                .toDisplay(e.x, e.y), this.tree.getShell(), this.tree,
                () -> loadStats(true), () -> {
                    this.shownData = null;
                    this.tooltip = null;
                }, true, true, null);
        this.tooltip.setText("Retrieving stats ...");
        this.tooltip.setVisible(true);
        // The first fetch passes loadNow as false, while the text shows the retrieving message.
        loadStats(false);

        restoreFocus(focusControl);
    }

    private void restoreFocus(Control focusControl) {
        // Focus is handed back only on Linux.
        if (PlatformUtils.isLinux() && focusControl != null) {
            SwtUtils.runWithFocus(focusControl, focusControl::setFocus);
        }
    }

    private void loadStats(boolean loadNow) {
        // Captures the popup current at request time; if another popup replaced it before the
        // answer arrives, that answer is dropped.
        var tip = this.tooltip;
        this.shownData.fetchStats(msg -> {
            // Skips the callback once the tree is disposed, since its display can no longer be
            // used.
            if (this.tree.isDisposed()) {
                return;
            }

            this.tree.getDisplay().asyncExec(() -> {
                if (this.tooltip != tip) {
                    // tooltip changed in the meantime
                    return;
                }

                if (this.tooltip != null && !this.tooltip.isDisposed()) {
                    this.tooltip.setText(msg);
                }
            });
        }, loadNow);
    }

    /**
     * Only closes the popup; shownData and tooltip are reset by the close callback given to
     * HoverPopup.
     */
    void hideTooltip() {
        if (this.tooltip != null) {
            this.tooltip.close();
        }
    }
}
