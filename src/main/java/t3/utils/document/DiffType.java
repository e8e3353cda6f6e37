package t3.utils.document;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * How a node of a compared document differs from its counterpart on the other side. The
 * *_SIDE values mark the placeholder rows that stand in for a node present only on the other
 * side. Each value has a background colour for the comparison views, created by initColours.
 */
public enum DiffType {
	IDENTICAL(null),
	DIFFERING(new RGB(255, 243, 196)),
	SOURCE_ONLY(new RGB(255, 219, 219)),
	TARGET_ONLY(new RGB(214, 245, 214)),
	SOURCE_ONLY_TARGET_SIDE(new RGB(235, 235, 235)),
	/**
	 * Both placeholder states share the same grey.
	 */
	TARGET_ONLY_SOURCE_SIDE(new RGB(235, 235, 235));

	/**
	 * The states of a node that exists on one side only, including the placeholders.
	 */
	public static final Set<DiffType> ONE_SIDE_ONLY = EnumSet.of(SOURCE_ONLY, TARGET_ONLY,
			SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE);

	private final RGB rgb;
	/**
	 * Created only by initColours, because a Color needs an existing display.
	 */
	private Color syncColour;

	DiffType(RGB rgb) {
		this.rgb = rgb;
	}

	/**
	 * The background for rows of this state; null (the default background) before initColours
	 * ran and for identical rows.
	 */
	public Color getSyncColour() {
		return syncColour;
	}

	/**
	 * Creates the colours on the display thread. Called once at start-up, after the display exists.
	 */
	public static void initColours() {
		Display display = Display.getDefault();
		for (DiffType type : values()) {
			// Repeated calls create no second colour. IDENTICAL has no RGB, so its colour stays
			// null.
			if (type.rgb != null && type.syncColour == null) {
				type.syncColour = new Color(display, type.rgb);
			}
		}
	}
}
