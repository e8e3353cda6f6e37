/*
 * Draws one fixed string on a double-buffered canvas, rotated about the canvas centre. Its
 * preferred size swaps width and height for odd quarter turns. The paint listener added in the
 * constructor redraws through paint on every repaint, and computeSize measures the text with a
 * temporary GC.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A label whose text is drawn rotated by a multiple of 90 degrees (e.g. -90 for a vertical tab).
 */
public class RotatedLabel extends Canvas {

	private static final int PADDING = 4;

	private final String text;
	private final float angle;

	public RotatedLabel(Composite parent, String text, float angle) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.text = text;
		this.angle = angle;
		addPaintListener(e -> paint(e.gc));
	}

	private boolean isVertical() {
		// The angle is rounded to whole quarter turns, so -90 gives -1 and 1, which is vertical,
		// and 180 gives 2, which is not; abs is needed because Java's % keeps the sign (-1 % 2 is
		// -1).
		return Math.abs(Math.round(angle / 90f)) % 2 == 1;
	}

	private void paint(GC gc) {
		gc.setFont(getFont());
		gc.setForeground(getForeground());
		Point extent = gc.textExtent(text);
		Point size = getSize();
		Transform transform = new Transform(getDisplay());
		try {
			transform.translate(size.x / 2f, size.y / 2f);
			transform.rotate(angle);
			gc.setTransform(transform);
			// After translating to the centre and rotating, drawing from minus half the extent
			// keeps the text centred at any angle.
			gc.drawText(text, -extent.x / 2, -extent.y / 2, true);
			// The transform is reset so later drawing on this GC is not rotated.
			gc.setTransform(null);
		} finally {
			// A Transform holds a native resource, so it is disposed even when drawing throws.
			transform.dispose();
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		Point extent;
		try {
			gc.setFont(getFont());
			extent = gc.textExtent(text);
		} finally {
			gc.dispose();
		}
		// Text measuring 80x16 at -90 degrees gives a width of 16+8=24 and a height of 80+8=88.
		int width = (isVertical() ? extent.y : extent.x) + 2 * PADDING;
		int height = (isVertical() ? extent.x : extent.y) + 2 * PADDING;
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}
}
