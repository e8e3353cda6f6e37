/*
 * Shares one SWT Color per RGB value through a static concurrent map; entries are never removed
 * here.
 */
package t3.utils.gui;

import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * One shared Color per RGB value.
 */
public final class ColorCache {

	private static final ConcurrentHashMap<RGB, Color> COLORS = new ConcurrentHashMap<>();

	private ColorCache() {
	}

	public static Color getColor(RGB rgb) {
		// Color::new runs only for an RGB not yet in the map; RGB compares by channel values, so
		// equal triples share one Color.
		return COLORS.computeIfAbsent(rgb, Color::new);
	}

	public static Color get(int red, int green, int blue) {
		return getColor(new RGB(red, green, blue));
	}
}
