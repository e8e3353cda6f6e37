package t3.utils.swt;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.ColorCache;

/**
 * Menu items for picking a colour (used to colour connections): a set of named colours shown as
 * swatches, an item for no colour of its own, and "Custom..." which opens the system colour dialog.
 * The current colour is checked.
 */
public final class ColorMenus {

	/**
	 * NAMES and COLORS are parallel arrays: entry i of one goes with entry i of the other. They
	 * must stay the same length and order.
	 */
	private static final String[] NAMES = { "Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Gray" };
	private static final RGB[] COLORS = { new RGB(224, 64, 64), new RGB(240, 140, 30), new RGB(220, 190, 20),
			new RGB(60, 170, 70), new RGB(50, 110, 220), new RGB(150, 80, 200), new RGB(128, 128, 128) };

	private static final int SWATCH_SIZE = 12;

	private ColorMenus() {
	}

	/**
	 * A "Color" item at the end of the menu whose submenu holds the colour items; "None" gives the
	 * consumer null.
	 */
	public static MenuItem addColorItem(Menu menu, Consumer<Color> onPick, Supplier<Color> current) {
		MenuItem item = new MenuItem(menu, SWT.CASCADE);
		item.setText("&Color");
		Menu submenu = new Menu(item);
		item.setMenu(submenu);
		addColorItems(submenu, onPick, current, "None");
		return item;
	}

	/**
	 * Adds the colour items to the menu. Choosing one gives the consumer its colour; the item named
	 * noColorText gives it null.
	 */
	public static void addColorItems(Menu menu, Consumer<Color> onPick, Supplier<Color> current, String noColorText) {
		// The current colour is read once, when the items are built. The checks do not follow
		// later changes.
		Color currentColor = current.get();
		// A disposed colour counts as no colour, because reading its RGB would throw.
		RGB currentRgb = currentColor == null || currentColor.isDisposed() ? null : currentColor.getRGB();
		boolean matched = false;

		for (int i = 0; i < COLORS.length; i++) {
			RGB rgb = COLORS[i];
			MenuItem item = new MenuItem(menu, SWT.CHECK);
			item.setText(NAMES[i]);
			Image swatch = swatch(menu, rgb);
			item.setImage(swatch);
			// Each item owns its swatch image. Images are system resources, so the image is freed
			// when the item is disposed.
			item.addDisposeListener(e -> swatch.dispose());
			// Matched by RGB value, not by Color object, so an equal colour from anywhere checks
			// the item.
			boolean selected = rgb.equals(currentRgb);
			item.setSelection(selected);
			matched |= selected;
			// The colour comes from ColorCache and is not created here, so this code never
			// disposes it.
			item.addListener(SWT.Selection, e -> onPick.accept(ColorCache.getColor(rgb)));
		}

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem none = new MenuItem(menu, SWT.CHECK);
		none.setText(noColorText);
		none.setSelection(currentRgb == null);
		none.addListener(SWT.Selection, e -> onPick.accept(null));

		MenuItem custom = new MenuItem(menu, SWT.CHECK);
		custom.setText("Custom...");
		// Custom is checked when a colour is set that matches none of the named ones.
		custom.setSelection(currentRgb != null && !matched);
		custom.addListener(SWT.Selection, e -> {
			ColorDialog dialog = new ColorDialog(menu.getShell());
			// The dialog opens on the current colour when there is one.
			if (currentRgb != null) {
				dialog.setRGB(currentRgb);
			}
			RGB chosen = dialog.open();
			// The dialog gives null when it is cancelled; the consumer is then not called.
			if (chosen != null) {
				onPick.accept(ColorCache.getColor(chosen));
			}
		});
	}

	private static Image swatch(Menu menu, RGB rgb) {
		Image image = new Image(menu.getDisplay(), SWATCH_SIZE, SWATCH_SIZE);
		GC gc = new GC(image);
		try {
			gc.setBackground(ColorCache.getColor(rgb));
			gc.fillRectangle(0, 0, SWATCH_SIZE, SWATCH_SIZE);
			gc.setForeground(menu.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			// An outline of width w covers w + 1 pixels, so SWATCH_SIZE - 1 keeps it inside the
			// image. With a size of 12, it covers pixels 0 to 11.
			gc.drawRectangle(0, 0, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
		} finally {
			// Only the GC is freed here. The image goes to the caller, which owns it.
			gc.dispose();
		}
		return image;
	}
}
