package t3.eldanex.gui.querybuilder.buttons;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Keeps a check tool item's pressed state and image in line with a flag: the item's own image
 * while the flag is set, the other one while it is not.
 */
public final class ToggleBinder {

	private ToggleBinder() {
	}

	/**
	 * @return what brings the item in line with the flag; run it after each change of the flag
	 */
	public static Runnable bind(ToolItem item, Image offImage, BooleanSupplier flag) {
		// The item's current image becomes the "on" image, so the item must have its image before
		// bind is called.
		Image onImage = item.getImage();
		return () -> {
			// Skipped once the item is disposed, so the action can safely run late.
			if (item.isDisposed()) {
				return;
			}
			boolean on = flag.getAsBoolean();
			item.setSelection(on);
			item.setImage(on ? onImage : offImage);
		};
	}
}
