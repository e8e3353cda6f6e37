package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Loads images from the classpath (one shared Image per path) and makes simple images.
 */
public final class ImageUtils {

	/**
	 * Only touched inside the synchronized getImage; images stay for the whole run.
	 */
	private static final Map<String, Image> IMAGES = new HashMap<>();

	private ImageUtils() {
	}

	private static String resourceName(String path) {
		// Class loaders take names without a leading slash. The cache key is the path as given, so
		// "/a.png" and "a.png" are cached apart.
		return path.startsWith("/") ? path.substring(1) : path;
	}

	public static boolean resourceExists(String path) {
		return path != null && ImageUtils.class.getClassLoader().getResource(resourceName(path)) != null;
	}

	/**
	 * The image at the classpath path, or null (logged) when it cannot be loaded.
	 */
	public static synchronized Image getImage(String path) {
		if (path == null) {
			return null;
		}
		Image image = IMAGES.get(path);
		// A disposed image is loaded again and replaces the cached one.
		if (image != null && !image.isDisposed()) {
			return image;
		}
		try (InputStream in = ImageUtils.class.getClassLoader().getResourceAsStream(resourceName(path))) {
			if (in == null) {
				// A missing resource takes the same log-and-null path as unreadable image data.
				throw new IOException("no such resource");
			}
			image = new Image(Display.getDefault(), in);
		} catch (IOException | RuntimeException e) {
			Logger.warn("Cannot load image {}: {}", path, e.getMessage());
			return null;
		}
		IMAGES.put(path, image);
		return image;
	}

	/**
	 * A new image filled with the colour; the caller disposes it.
	 */
	public static Image createColorImage(Color color, int width, int height) {
		Image image = new Image(Display.getDefault(), width, height);
		GC gc = new GC(image);
		try {
			gc.setBackground(color);
			gc.fillRectangle(0, 0, width, height);
		} finally {
			// The GC is disposed even if drawing fails; the image is left to the caller.
			gc.dispose();
		}
		return image;
	}
}
