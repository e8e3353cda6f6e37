/*
 * Builds a header strip holding a title label and a toolbar with a pop-out toggle and a close
 * button, whose callbacks come from the constructor. setPoppedOut switches the toggle's icon and
 * tooltip, removes the close button while popped out and recreates it when docked again, then lays
 * the strip out anew so the toolbar's width follows.
 */
package t3.eldanex.gui.support;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import eldanex.gui.chatGPT.ChatColors;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

class SupportBar {

    private final Composite container;
    private final Runnable onClose;
    private final ToolBar toolBar;
    private final ToolItem popButton;
    private ToolItem closeItem;

    SupportBar(Composite parent, Runnable onPopOut, Runnable onClose) {
        this.onClose = onClose;
        Color barColor = ChatColors.background();
        container = new Composite(parent, SWT.NONE);
        container.setBackground(barColor);
        container.addPaintListener(event -> SwtUtils.drawBorders(
            event.gc,
            container,
            ChatColors.borderColor,
            false,
            true,
            false,
            false
        ));
        // Two columns: the label grabs the spare width and pushes the toolbar to the right edge.
        container.setLayout(
            GridLayoutBuilder.create().columns(2).margins(6, 6).spacing(0, 0).build()
        );
        container.setLayoutData(
            GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build()
        );

        Label label = new Label(container, SWT.NONE);
        label.setText("Acme Support");
        label.setBackground(barColor);
        label.setForeground(Theme.getColor("text", Display.getDefault().getSystemColor(SWT.COLOR_BLACK)));
        label.setLayoutData(
            GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build()
        );

        // The cast expects the shared factory to return a ToolBar.
        toolBar = (ToolBar) ToolBarFinder.DEFAULT.createToolBar(container);
        toolBar.setBackground(barColor);
        toolBar.setLayoutData(GridDataBuilder.create().build());

        popButton = new ToolItem(toolBar, SWT.PUSH);
        popButton.setImage(IconRegistry.getImage(IconKey.TabPopOut));
        popButton.setToolTipText("Pop out");
        // The toggle always runs onPopOut; it only changes its icon and tooltip, so the callback
        // must itself work out whether to pop out or back in.
        popButton.addListener(SWT.Selection, _ -> onPopOut.run());

        // The bar starts docked, so the close button is present from the start.
        addCloseItem();

        // The cursor set on the toolbar applies only while the pointer is over it, so it needs no
        // reset on exit.
        toolBar.addListener(SWT.MouseEnter, _ -> // NOSONAR - ignored event
            toolBar.setCursor(
                toolBar.getDisplay().getSystemCursor(SWT.CURSOR_HAND)
            )
        );
    }

    void setPoppedOut(boolean poppedOut) {
        // Does nothing once the toggle is disposed, so a late call after the bar is gone is
        // harmless.
        if (SwtUtils.isDisposed(popButton)) {
            return;
        }
        popButton.setImage(
            IconRegistry.getImage(poppedOut ? IconKey.TabPopIn : IconKey.TabPopOut)
        );
        popButton.setToolTipText(poppedOut ? "Pop in" : "Pop out");
        if (poppedOut) {
            // The item is disposed rather than hidden, because a ToolItem has no visibility
            // switch.
            if (!SwtUtils.isDisposed(closeItem)) {
                closeItem.dispose();
            }
        } else if (SwtUtils.isDisposed(closeItem) && !SwtUtils.isDisposed(toolBar)) {
            addCloseItem();
        }
        relayout();
    }

    private void addCloseItem() {
        // Overwrites the field, so any earlier close item must already be disposed, as
        // setPoppedOut checks.
        closeItem = new ToolItem(toolBar, SWT.PUSH);
        closeItem.setImage(
            ImageUtils.getImage(ThemeSettings.INSTANCE.getIconPath() + "Close.png")
        );
        closeItem.setToolTipText("Close");
        closeItem.addListener(
            SWT.Selection,
            _ -> onClose.run() // NOSONAR - ignored event
        );
    }

    private void relayout() {
        if (!SwtUtils.isDisposed(container)) {
            // layout(true, true) drops cached sizes all the way down, so the toolbar's changed
            // width is measured again.
            container.layout(true, true);
        }
    }
}
