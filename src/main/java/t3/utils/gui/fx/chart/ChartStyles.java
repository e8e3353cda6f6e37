package t3.utils.gui.fx.chart;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.scene.layout.Region;

/**
 * Styling of JavaFX chart nodes.
 */
public final class ChartStyles {

	private ChartStyles() {
	}

	/**
	 * Adds the CSS text as a stylesheet of the region.
	 */
	public static void applyStylesheet(Region region, String css) {
		// A base64 data URI, so the CSS text needs no file and no escaping.
		region.getStylesheets().add("data:text/css;base64," + Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8)));
	}
}
