/*
 * Draws a label inside a rounded border on a canvas. It runs one action on a left-button release
 * inside the control, or on Space or Enter. Mouse enter and exit set the hover flag, and
 * setPressed sets the pressed flag. Each change redraws, and onPaint reads both flags through
 * paintBorder to choose the fill, border width and colors. The preferred size is measured in bold,
 * so the button keeps its size when the pressed state switches the label to bold.
 */
package app.searchindex.ui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

import t3.utils.swt.SwtUtils;

/**
 * A clickable button drawn entirely with SWT primitives. Renders the label
 * and a rounded border itself, colored from SearchIndexColors.
 * Fires on mouse-up and on keyboard (Space/Enter) activation.
 */
final class TextButton extends Canvas {

	private static final int HORIZONTAL_PADDING = 14;
	private static final int VERTICAL_PADDING = 9;
	private static final int CORNER_RADIUS = 6;
	private static final int FOCUS_INSET = 3;

	private final String text;
	private final Runnable action;
	private boolean pressed;
	private boolean hovered;

	TextButton(Composite parent, String text, Runnable action) {
		// Double buffering avoids flicker, because onPaint clears and redraws the whole area each
		// time.
		super(parent, SWT.DOUBLE_BUFFERED);
		this.text = text;
		this.action = action;
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addPaintListener(this::onPaint);
		addListener(SWT.MouseUp, e -> onMouseUp(e));
		addListener(SWT.MouseEnter, e -> setHovered(true));
		addListener(SWT.MouseExit, e -> setHovered(false));
		addListener(SWT.KeyDown, e -> onKeyDown(e));
		// Keep Enter from traversing so it reaches the key listener
		addListener(SWT.Traverse, e -> e.doit = e.detail != SWT.TRAVERSE_RETURN);
		// Focus changes only affect the focus rectangle, which onPaint draws while this control
		// has focus.
		addListener(SWT.FocusIn, e -> redraw());
		addListener(SWT.FocusOut, e -> redraw());
	}

	/** Turns the thicker-bordered pressed state on or off. */
	void setPressed(boolean pressed) {
		this.pressed = pressed;
		redraw();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		try {
			// Measured in bold so the size also fits the pressed state. For example, text 60 px
			// wide at 100% scale gives 60 + 2*14 = 88 px.
			gc.setFont(boldFont());
			Point extent = gc.textExtent(text);
			int width = extent.x + 2 * SwtUtils.scaleX(HORIZONTAL_PADDING);
			int height = extent.y + 2 * SwtUtils.scaleY(VERTICAL_PADDING);
			return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
		} finally {
			gc.dispose();
		}
	}

	private void onMouseUp(Event e) {
		// Only button 1 counts, and only if it is released inside the client area. Dragging off
		// the button before release does not fire the action.
		if (e.button == 1 && getClientArea().contains(e.x, e.y))
			action.run();
	}

	private void onKeyDown(Event e) {
		// Space or Enter runs the action on key-down; keys do not set the pressed state.
		if (e.character == ' ' || e.character == '\r')
			action.run();
	}

	private void onPaint(PaintEvent e) {
		Rectangle area = getClientArea();
		GC gc = e.gc;
		// The whole area is cleared first, because the border and the text are drawn over it
		// without filling their own backgrounds.
		gc.setBackground(getBackground());
		gc.fillRectangle(area);
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		paintBorder(gc, area);

		gc.setFont(pressed ? boldFont() : getFont());
		gc.setForeground(getForeground());
		Point extent = gc.textExtent(text);
		// The text starts at the scaled horizontal padding and is centered vertically. The final
		// true keeps the text from filling its background, so the hover or pressed fill stays
		// visible.
		gc.drawText(text, SwtUtils.scaleX(HORIZONTAL_PADDING), (area.height - extent.y) / 2, true);

		if (isFocusControl()) {
			int inset = SwtUtils.scaleX(FOCUS_INSET);
			// The focus rectangle sits FOCUS_INSET scaled pixels inside each edge.
			gc.drawFocus(inset, inset, area.width - 2 * inset, area.height - 2 * inset);
		}
	}

	/**
	 * Fills the background when pressed or hovered and draws the rounded
	 * border, which is thicker while pressed.
	 */
	private void paintBorder(GC gc, Rectangle area) {
		int radius = SwtUtils.scaleX(CORNER_RADIUS);
		int lineWidth = SwtUtils.scaleX(pressed ? 2 : 1);
		// Offsetting by half the line width keeps the stroke, which is centered on its path,
		// inside the client area. For example, a 2 px line draws from 1 with the area size minus
		// 2.
		int inset = lineWidth / 2;
		int width = area.width - lineWidth;
		int height = area.height - lineWidth;
		if (pressed || hovered) {
			gc.setBackground(SearchIndexColors.navSelectedBackground());
			gc.fillRoundRectangle(inset, inset, width, height, radius, radius);
		}
		gc.setLineWidth(lineWidth);
		gc.setForeground(pressed ? SearchIndexColors.fieldTextColor() : SearchIndexColors.mutedTextColor());
		gc.drawRoundRectangle(inset, inset, width, height, radius, radius);
	}

	private void setHovered(boolean hovered) {
		this.hovered = hovered;
		redraw();
	}

	private static Font boldFont() {
		// The JFace registry owns this font, so it is never disposed here.
		return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
	}

}
