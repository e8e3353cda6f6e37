/*
 * Rebuilds a row of badge chips, one per context item, and keeps the surrounding shell sized to
 * fit them. setTabs disposes the old children, adds new chips and lays out at once, then posts a
 * height update with asyncExec. That update measures the chip row at the parent's width, stores
 * the result as the height hint and resizes the shell to its base height plus the row height.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.SwtUtils;

final class TabChipBar {

    /**
     * Longer labels are cut to 17 characters plus an ellipsis, so a chip shows at most 18
     * characters.
     */
    private static final int MAX_LABEL_LENGTH = 18;

    private final Composite composite;
    private final Shell shell;
    private final int baseHeight;

    TabChipBar(Composite composite, Shell shell, int baseHeight) {
        this.composite = composite;
        this.shell = shell;
        this.baseHeight = baseHeight;
    }

    void setTabs(List<ContextItem> tabs) {
        if (SwtUtils.isNullOrDisposed(composite)) {
            return;
        }
        for (Control child : composite.getChildren()) {
            child.dispose();
        }
        if (tabs != null) {
            for (ContextItem tab : tabs) {
                addChip(composite, tab);
            }
        }
        composite.layout(true, true);
        Composite parent = composite.getParent();
        if (!SwtUtils.isNullOrDisposed(parent)) {
            parent.layout(true, true);
        }
        // Deferred to a later event-loop turn, so the measurement runs after the layouts above
        // have been applied.
        Display.getDefault().asyncExec(this::updateHeight);
    }

    private void updateHeight() {
        if (SwtUtils.isNullOrDisposed(composite)) {
            return;
        }
        Composite parent = composite.getParent();
        if (SwtUtils.isNullOrDisposed(parent)) {
            return;
        }
        int width = parent.getClientArea().width;
        // Skips the update until the parent has a positive width to measure against.
        if (width <= 0) {
            return;
        }
        Point size = composite.computeSize(width, SWT.DEFAULT);
        Object layoutData = composite.getLayoutData();
        if (!(layoutData instanceof GridData gd)) {
            return;
        }
        if (gd.heightHint != size.y) {
            gd.heightHint = size.y;
            parent.layout(true, true);
        }
        // Called even when the hint is unchanged, so the shell is still checked against the
        // current row height.
        resizeShell(size.y);
    }

    // Grows or shrinks the shell upwards so its bottom edge stays in place.
    private void resizeShell(int chipBarHeight) {
        if (SwtUtils.isNullOrDisposed(shell)) {
            return;
        }
        int desired = baseHeight + Math.max(0, chipBarHeight);
        Rectangle bounds = shell.getBounds();
        if (desired == bounds.height) {
            shell.layout(true, true);
            return;
        }
        // Example: base 200, row 40, current height 220 gives desired 240 and delta 20; y moves up
        // 20, so the bottom edge stays where it was.
        int delta = desired - bounds.height;
        shell.setBounds(bounds.x, bounds.y - delta, bounds.width, desired);
        shell.layout(true, true);
    }

    private static void addChip(Composite parent, ContextItem tab) {
        String label = tab.label();
        if (label == null) {
            label = "";
        }
        if (label.length() > MAX_LABEL_LENGTH) {
            label = label.substring(0, MAX_LABEL_LENGTH - 1) + "\u2026";
        }
        boolean isDark = ThemeSettings.INSTANCE.isDarkTheme();
        // The chip background shade depends on the theme: 49 when dark, 217 otherwise, passed as
        // all three colour components.
        int lightBg = isDark ? 49 : 217;
        Color bg = ColorUtils.getColor(lightBg, lightBg, lightBg);
        new BadgeCanvas(parent, label, tab.icon(), bg);
    }
}
