/*
 * Animates itself with a timer chain on the display: start sets running and schedules tick every
 * 80 ms, and each tick advances the frame and schedules itself again. Stop or disposal clears
 * running, so the next tick ends the chain. The paint listener draws only while running, so
 * stopping and then redrawing blanks the canvas.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A small busy spinner: twelve spokes drawn in the foreground colour, the brightest one turning
 * while the spinner runs. Stopped, it draws nothing.
 */
public class LoadingSpinner extends Canvas {

	private static final int SPOKES = 12;
	private static final int FRAME_MS = 80;

	private final int size;
	private int frame;
	private boolean running;

	public LoadingSpinner(Composite parent, int style, SpinnerKind kind) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		this.size = kind.getSize();
		addPaintListener(e -> paint(e.gc));
		addDisposeListener(e -> running = false);
	}

	public static LoadingSpinner create(Composite parent, int style, SpinnerKind kind) {
		return new LoadingSpinner(parent, style, kind);
	}

	public void start() {
		// Returning when already running keeps a single timer chain; a second chain would advance
		// the frame twice per period.
		if (running || isDisposed()) {
			return;
		}
		running = true;
		getDisplay().timerExec(FRAME_MS, this::tick);
		redraw();
	}

	public void stop() {
		running = false;
		if (!isDisposed()) {
			redraw();
		}
	}

	public boolean isRunning() {
		return running;
	}

	private void tick() {
		if (!running || isDisposed()) {
			return;
		}
		frame = (frame + 1) % SPOKES;
		redraw();
		getDisplay().timerExec(FRAME_MS, this::tick);
	}

	private void paint(GC gc) {
		if (!running) {
			return;
		}
		gc.setAntialias(SWT.ON);
		gc.setForeground(getForeground());
		gc.setLineWidth(Math.max(2, size / 8));
		gc.setLineCap(SWT.CAP_ROUND);
		double center = size / 2.0;
		double inner = size * 0.22;
		double outer = size * 0.45;
		for (int i = 0; i < SPOKES; i++) {
			// age counts how many frames ago spoke i was the lead one, e.g. frame 3 and i 1 give
			// age 2 and alpha 255 - 400/12 = 222; alpha falls from 255 at age 0 to 72 at age 11.
			int age = (frame - i + SPOKES) % SPOKES;
			gc.setAlpha(255 - age * 200 / SPOKES);
			double angle = 2 * Math.PI * i / SPOKES;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			gc.drawLine((int) Math.round(center + inner * cos), (int) Math.round(center + inner * sin),
					(int) Math.round(center + outer * cos), (int) Math.round(center + outer * sin));
		}
		gc.setAlpha(255);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(wHint == SWT.DEFAULT ? size : wHint, hHint == SWT.DEFAULT ? size : hHint);
	}
}
