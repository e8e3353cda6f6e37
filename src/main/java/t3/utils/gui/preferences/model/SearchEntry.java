/*
 * Marks a control for search: while the entry is matched, the parent's paint listener draws a
 * rounded frame around the control. The matched flag is plain state, and the frame follows it on
 * the parent's next paint.
 */
package t3.utils.gui.preferences.model;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.swt.SwtUtils;

/**
 * A control of a settings panel that search can find; while it matches, a frame is drawn around it.
 */
public class SearchEntry {

    private final Control control;
    private final Composite root;
    private boolean matched;

    public SearchEntry(Control control, Composite root) {
        this.control = control;
        this.root = root;
        Composite parent = control.getParent();
        // The listener is on the parent because the frame lies partly outside the control, and
        // getBounds is in the parent's coordinates.
        parent.addPaintListener(e -> {
            // No frame is drawn for a control that is disposed or hidden.
            if (matched && !SwtUtils.isDisposed(control) && control.isVisible()) {
                Rectangle bounds = control.getBounds();
                e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_LIST_SELECTION));
                e.gc.setLineWidth(2);
                // The frame sits 2 pixels outside the control. For bounds (10, 10, 100, 20) it is
                // drawn at (8, 8) with size 103 by 23.
                e.gc.drawRoundRectangle(bounds.x - 2, bounds.y - 2, bounds.width + 3, bounds.height + 3, 6, 6);
            }
        });
    }

    public Control getControl() {
        return control;
    }

    public Composite getRoot() {
        return root;
    }

    public boolean isMatched() {
        return matched;
    }

    /**
     * Does not redraw anything, so the caller must repaint the parent to show or remove the frame.
     */
    public void setMatched(boolean matched) {
        this.matched = matched;
    }
}
