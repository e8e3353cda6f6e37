package t3.utils.gui;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Fonts of the {@link AppFont} roles, kept in the JFace font registry under "AppFont.NAME".
 */
public final class FontUtil {

	private FontUtil() {
	}

	/**
	 * Registers every role's font, derived from the display's system font.
	 */
	public static void initialize() {
		Display display = Display.getDefault();
		for (AppFont font : AppFont.values()) {
			register(font, display);
		}
	}

	private static String key(AppFont font) {
		return "AppFont." + font.name();
	}

	private static void register(AppFont font, Display display) {
		// Always derived from the system font, so each role follows the platform's default face
		// and size.
		FontData[] base = display.getSystemFont().getFontData();
		FontDescriptor descriptor = FontDescriptor.createFrom(base)
				.setStyle(font.style)
				.increaseHeight(font.heightDelta);
		// put replaces an entry under the same key, so calling initialize again derives every role
		// afresh.
		JFaceResources.getFontRegistry().put(key(font), descriptor.getFontData());
	}

	public static Font getFont(AppFont font, Display display) {
		// A role not registered yet, e.g. before initialize, is registered on first use with the
		// given display.
		if (!JFaceResources.getFontRegistry().hasValueFor(key(font))) {
			register(font, display);
		}
		return JFaceResources.getFontRegistry().get(key(font));
	}
}
