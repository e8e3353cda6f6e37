package app.eldanex.gui;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Where the main window's two panes and the sash between them are when the user lets go of the
 * sash, and how far right of the left pane's edge the cursor then was.
 */
final class SashBounds {

    private final Rectangle leftBounds;
    private final Rectangle rightBounds;
    private final Rectangle sashBounds;
    /**
     * Measured from the left pane's left edge, not from the window or the display.
     */
    private final int cursorX;

    SashBounds(Rectangle leftBounds, Rectangle rightBounds, Rectangle sashBounds, int cursorX) {
        this.leftBounds = leftBounds;
        this.rightBounds = rightBounds;
        this.sashBounds = sashBounds;
        // The rectangles are held as given; SWT rectangles are mutable, so a caller changing them
        // changes what this holds.
        this.cursorX = cursorX;
    }

    Rectangle getLeftBounds() {
        return leftBounds;
    }

    Rectangle getRightBounds() {
        return rightBounds;
    }

    Rectangle getSashBounds() {
        return sashBounds;
    }

    int getCursorX() {
        return cursorX;
    }
}
