/*
 * Sidebar button 36 pixels high holding a centred single-item toolbar. The given action runs from
 * a mouse listener on the composite and from the tool item's selection. The item carries the
 * image, the tooltip and an accessibility name.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.accessibility.ToolItemNames;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ToolBarFinder;

public class SidebarToggleButton extends SidebarItemBase {

    final ToolItem toolItem;

    public SidebarToggleButton(Composite parent, Image image, String tooltip, Runnable action) {
        // The active supplier always answers false, so the base class never sees this button as
        // active.
        super(parent, () -> false, SWT.NONE);

        setLayoutData(GridDataBuilder.fillDefaults()
                .grab(true, false)
                .hint(SWT.DEFAULT, 36)
                .create());

        // Clicks on the composite outside the toolbar go through ToggleMouseListener. Clicks on
        // the tool item go through RunActionListener below.
        addMouseListener(new ToggleMouseListener(this, action));

        ToolBar toolBar = (ToolBar) ToolBarFinder.finder.find(this);
        toolBar.setLayoutData(GridDataBuilder.swtDefaults()
                .grab(true, true)
                .align(SWT.CENTER, SWT.CENTER)
                .create());
        toolBar.setCursor(clickCursor);
        toolBar.addMouseTrackListener(getHoverListener());

        this.toolItem = new ToolItem(toolBar, SWT.PUSH);
        this.toolItem.addSelectionListener(new RunActionListener(this, action));

        ToolItemNames itemNames = new ToolItemNames(toolBar);
        itemNames.setItemName(this.toolItem, "SIDEBAR_COLLAPSE_EXPAND_TOGGLE");

        // These calls come after toolItem is assigned because both overrides write to it.
        setImage(image);
        setToolTipText(tooltip);
    }


    public void setImage(Image image) {
        toolItem.setImage(image);
    }

    @Override
    public void setToolTipText(String toolTipText) {
        super.setToolTipText(toolTipText);
        toolItem.setToolTipText(toolTipText);
    }

}
