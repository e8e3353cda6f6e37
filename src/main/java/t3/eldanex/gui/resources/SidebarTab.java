/*
 * Clickable sidebar tab that shows its text rotated by -90 degrees. The tab's height is sized to
 * the text's measured width, and clicks, the cursor and hover handling are attached to the rotated
 * label.
 */
package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.RotatedLabel;

public class SidebarTab extends SidebarItemBase {

    public SidebarTab(Composite parent, String text, Supplier<Boolean> isActive, Runnable action) {
        super(parent, isActive, SWT.NONE);
        setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());

        RotatedLabel lbl = new RotatedLabel(this, text, -90F);
        lbl.setFont(FontUtil.getFont(AppFont.SIDEBAR_TAB_FONT, SwtUtils.getDisplay()));
        lbl.setLayout(GridLayoutBuilder.fillDefaults().create());

        // The GC takes the label's font at creation, so the font must be set first. Because the
        // text runs vertically, its width becomes the height hint; an 80-pixel-wide text gives
        // 100. The GC is disposed right after because it holds a native resource.
        GC fontConfig = new GC(lbl);
        lbl.setLayoutData(GridDataBuilder.fillDefaults()
            .grab(true, false)
            .hint(SWT.DEFAULT, fontConfig.textExtent(text).x + 20)
            .create());
        fontConfig.dispose();

        lbl.addMouseListener(new TabMouseListener(this, action));
        lbl.setCursor(clickCursor);
        lbl.addMouseTrackListener(getHoverListener());
    }
}
