/*
 * Shows a JavaFX scene inside an SWT canvas by painting snapshots of it. setScene and each resize
 * run render on the JavaFX thread. render reads the canvas size from the SWT thread, lays the
 * scene out at that size, snapshots it into pixels and hands them back to the SWT thread, where
 * show swaps the image that the paint listener draws. The JavaFX toolkit is started at most once
 * per process.
 */
package t3.utils.gui.fx.chart.swt.canvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * Shows a JavaFX scene inside an SWT composite: the scene is laid out at the canvas size on the
 * JavaFX thread, drawn into an image and painted; a resize draws it again.
 */
public class FxSceneCanvas extends Canvas {

	/**
	 * Set once the toolkit is up, so later canvases skip the startup.
	 */
	private static volatile boolean fxStarted;

	private Scene scene;
	private Image image;

	public FxSceneCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		startFx();
		addPaintListener(e -> {
			if (image != null && !image.isDisposed()) {
				e.gc.drawImage(image, 0, 0);
			}
		});
		addListener(SWT.Resize, e -> {
			if (scene != null) {
				Platform.runLater(this::render);
			}
		});
		addDisposeListener(e -> {
			if (image != null) {
				image.dispose();
			}
		});
	}

	private static synchronized void startFx() {
		if (fxStarted) {
			return;
		}
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyRunning) {
			// started elsewhere
		}
		// Keeps the JavaFX runtime from shutting down when its last window closes, so later
		// renders can still run.
		Platform.setImplicitExit(false);
		fxStarted = true;
	}

	/**
	 * Shows the scene; to be called on the JavaFX thread.
	 */
	public void setScene(Scene scene) {
		this.scene = scene;
		render();
	}

	private void render() {
		Display display = getDisplayOrNull();
		if (display == null) {
			return;
		}
		Point size = new Point(0, 0);
		// SWT widgets may only be read on their UI thread, so the size is fetched with syncExec,
		// which blocks this JavaFX thread until it has been read.
		display.syncExec(() -> {
			if (!isDisposed()) {
				Point s = getSize();
				size.x = s.x;
				size.y = s.y;
			}
		});
		// A zero or negative size (not laid out yet, or disposed) skips rendering; the next resize
		// renders again.
		if (size.x <= 0 || size.y <= 0) {
			return;
		}
		try {
			scene.getRoot().resize(size.x, size.y);
			scene.getRoot().applyCss();
			scene.getRoot().layout();
			WritableImage snapshot = scene.snapshot(new WritableImage(size.x, size.y));
			int[] argb = new int[size.x * size.y];
			snapshot.getPixelReader().getPixels(0, 0, size.x, size.y, PixelFormat.getIntArgbInstance(), argb, 0, size.x);
			// The 24-bit direct palette takes red, green and blue out of the ARGB ints by these
			// masks and ignores alpha.
			ImageData data = new ImageData(size.x, size.y, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			data.setPixels(0, 0, argb.length, argb, 0);
			display.asyncExec(() -> show(data));
		} catch (RuntimeException e) {
			Logger.warn(e, "Cannot draw the chart");
		}
	}

	private void show(ImageData data) {
		if (isDisposed()) {
			return;
		}
		if (image != null) {
			image.dispose();
		}
		image = new Image(getDisplay(), data);
		redraw();
	}

	private Display getDisplayOrNull() {
		try {
			return isDisposed() ? null : getDisplay();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
