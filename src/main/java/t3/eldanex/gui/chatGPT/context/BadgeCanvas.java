/*
 * Draws a short text as a filled rounded badge on a double-buffered canvas, sized to fit the text
 * plus fixed padding, with an optional tooltip. computeSize measures the text and paintBadge draws
 * into that same box.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

final class BadgeCanvas extends Canvas {
    private static final int TEXT_INSET_X = 12;
    private static final int VERTICAL_PADDING = 4;
    private static final int CORNER_RADIUS = 14;

    private final String text;
    private final Color fillColor;

    BadgeCanvas(Composite parent, String text, String tooltip, Color fillColor) {
        super(parent, SWT.DOUBLE_BUFFERED);
        // Null text becomes empty so that measuring and drawing never receive null; the fill
        // colour is not disposed here.
        this.text = text == null ? "" : text;
        this.fillColor = fillColor;
        setBackground(parent.getBackground());
        setToolTipText(tooltip);
        addPaintListener(this::paintBadge);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        final GC gc = new GC(this);
        try {
            final Point extent = gc.textExtent(text);
            final int width = extent.x + TEXT_INSET_X * 2;
            final int height = extent.y + VERTICAL_PADDING * 2;
            return new Point(width, height);
        } finally {
            gc.dispose();
        }
    }

    private void paintBadge(PaintEvent e) {
        final Rectangle bounds = getClientArea();
        final GC gc = e.gc;
        // Clears with the parent's background first so the area outside the rounded corners
        // matches the parent.
        gc.setBackground(getBackground());
        gc.fillRectangle(bounds);
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        gc.setBackground(fillColor);
        gc.fillRoundRectangle(0, 0, bounds.width, bounds.height, CORNER_RADIUS, CORNER_RADIUS);
        final Point extent = gc.textExtent(text);
        // Centres the text vertically: a 23-pixel-high badge with 15-pixel text gives y = 4; the
        // transparent flag keeps the fill colour behind the glyphs.
        final int textY = (bounds.height - extent.y) / 2;
        gc.drawText(text, TEXT_INSET_X, textY, true);
    }

}
