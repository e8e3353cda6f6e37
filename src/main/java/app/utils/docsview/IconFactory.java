package app.utils.docsview;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.document.FieldType;

/**
 * A set of icons, one per field type, loaded from a resource folder next to the class (for
 * example "treeTypeIcons/string.png") and kept for the life of the display.
 */
public abstract class IconFactory {

	private final Map<FieldType, Image> icons = new EnumMap<>(FieldType.class);

	/** The folder of the icons, relative to the class, ending in "/". */
	protected abstract String getResourceFolder();

	public synchronized Image getIcon(FieldType type) {
		// This checks containsKey rather than null, so a missing icon's null is cached and not
		// looked up again.
		if (icons.containsKey(type)) {
			return icons.get(type);
		}
		Image image = load(getResourceFolder() + type.name().toLowerCase() + ".png");
		icons.put(type, image);
		return image;
	}

	private Image load(String path) {
		try (InputStream in = getClass().getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			Display display = Display.getDefault();
			Image image = new Image(display, in);
			// The image is disposed with the display, so callers must not dispose the images they
			// get.
			display.disposeExec(image::dispose);
			return image;
		} catch (Exception e) {
			Logger.warn(e, "Icon {} could not be loaded", path);
			return null;
		}
	}
}
