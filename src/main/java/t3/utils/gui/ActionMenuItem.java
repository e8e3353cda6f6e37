package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A menu item of the application's menus. Items without an icon can reserve the icon's space with
 * a blank image, so that their labels line up with the items that have one.
 */
public class ActionMenuItem extends MenuItem {

	/**
	 * Shared by every item; made again once it has been disposed.
	 */
	private static Image blankImage;

	public ActionMenuItem(Menu parent, int style) {
		super(parent, style);
	}

	public ActionMenuItem(Menu parent, int style, int index) {
		super(parent, style, index);
	}

	/**
	 * A push item with the text that runs the listener when selected.
	 */
	public static ActionMenuItem create(String text, Menu menu, Listener listener) {
		ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, listener);
		return item;
	}

	public static ActionMenuItem addItem(String text, Menu menu, Listener listener) {
		return create(text, menu, listener);
	}

	/**
	 * Gives the item a blank 16x16 image.
	 */
	public void reserveImageSpace() {
		setImage(getBlankImage());
	}

	private Image getBlankImage() {
		if (blankImage == null || blankImage.isDisposed()) {
			// A 24-bit direct palette with 8 bits per channel; the pixel values do not matter
			// because of the alpha below.
			ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			// Every alpha byte is 0, so the whole image is fully transparent.
			data.alphaData = new byte[16 * 16];
			blankImage = new Image(getDisplay(), data);
		}
		return blankImage;
	}

	/**
	 * SWT rejects subclasses of its widgets unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
		// subclassing is intended
	}
}
