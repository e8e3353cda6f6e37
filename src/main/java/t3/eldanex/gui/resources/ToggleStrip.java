package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;
import t3.utils.swt.SwtUtils;

/**
 * The sidebar's left strip of tabs. While the sidebar is collapsed the strip stands alone, so it
 * draws its own border on the right.
 */
class ToggleStrip extends Composite {

	ToggleStrip(Composite parent, Supplier<Boolean> collapsed, int style) {
		super(parent, style);
		// The supplier is read on every paint. A change shows only once the strip is redrawn.
		addPaintListener(e -> {
			if (collapsed.get()) {
				// No border is drawn while the sidebar is expanded.
				SwtUtils.drawBorder(e.gc, this,
						Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
						false, false, false, true);
			}
		});
	}
}
