/*
 * Draws a git pull icon and a number after a tree item's label when the item's data is a
 * LocalGitRepo with a positive getStatus(). The MeasureItem handler widens the item by the width
 * that PaintItem will draw, and a dispose listener frees the two allocated colors with the tree.
 * Both handlers share countOf, so items with zero, negative or non-repository data are neither
 * widened nor painted.
 */
package app.queries.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import t3.git.LocalGitRepo;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.ThemeSettings;

/**
 * Paints a git pull icon and a count next to the label of tree items whose data is a
 * {@link LocalGitRepo} with a positive count, and widens the measured item accordingly.
 */
final class TreeItemCountPainter {
    /**
     * Gap between the end of the label and the icon; it is also the first term of the measured
     * width.
     */
    private static final int padding = 6;
    private static final int iconSpacing = 2;
    private final Tree tree;
    private final Color darkColor;
    private final Color lightColor;

    private TreeItemCountPainter(Tree tree) {
        this.tree = tree;
        // These colors are allocated here and must be disposed. The dark one is used on light
        // themes and the light one on dark themes.
        this.darkColor = new Color(tree.getDisplay(), 58, 104, 148);
        this.lightColor = new Color(tree.getDisplay(), 159, 202, 235);
    }

    /**
     * Installs the painter on the given Tree, releasing its colors when the Tree is disposed.
     */
    static void install(Tree tree) {
        TreeItemCountPainter painter = new TreeItemCountPainter(tree);
        tree.addDisposeListener(e -> painter.dispose());
        tree.addListener(SWT.MeasureItem, painter::measureItem);
        tree.addListener(SWT.PaintItem, painter::paintItem);
    }

    private void dispose() {
        darkColor.dispose();
        lightColor.dispose();
    }

    private void measureItem(Event e) {
        int count = countOf(e.item);
        if (count > 0) {
            // Adds padding, icon width, spacing and text width. For example, a 16-pixel icon and
            // 14-pixel text add 6+16+2+14=38 pixels.
            e.width += measureCount(e.gc, count);
        }
    }

    private void paintItem(Event e) {
        int count = countOf(e.item);
        if (count > 0) {
            drawCount(e, count);
        }
    }

    private void drawCount(Event e, int count) {
        TreeItem item = (TreeItem) e.item;
        GC gc = e.gc;

        Rectangle textBounds = item.getTextBounds(e.index);
        // Anchor right after the measured label text.
        Point labelSize = gc.textExtent(item.getText(e.index));
        // The label is re-measured with the GC's current font, so the count starts padding pixels
        // past the label's actual end.
        int x = textBounds.x + labelSize.x + padding;

        // Highlight when the item is selected and the tree owns the focus.
        boolean highlighted = (e.detail & SWT.SELECTED) != 0 && tree.isFocusControl();
        // If no image is registered, the number is drawn at x directly, matching measureCount,
        // which then also leaves out the icon width.
        Image icon = IconRegistry.getImage(highlighted ? IconKey.GitPullHighlightColor : IconKey.GitPullColor);
        if (icon != null) {
            Rectangle iconBounds = icon.getBounds();
            // Centers the icon vertically. For example, a 20-pixel row and a 16-pixel icon give
            // textBounds.y+2.
            gc.drawImage(icon, x, textBounds.y + (textBounds.height - iconBounds.height) / 2);
            x += iconBounds.width + iconSpacing;
        }

        String text = String.valueOf(count);
        // Cache the painting context, then rewind at the end.
        Color previousForeground = gc.getForeground();
        Font previousFont = gc.getFont();

        gc.setFont(tree.getFont());
        Point textSize = gc.textExtent(text);
        int y = textBounds.y + (textBounds.height - textSize.y) / 2;

        // A highlighted row uses white; otherwise the color follows the current theme.
        gc.setForeground(highlighted ? tree.getDisplay().getSystemColor(SWT.COLOR_WHITE)
                : (ThemeSettings.INSTANCE.isDarkTheme() ? lightColor : darkColor));
        // Passing true draws without filling the background, so the row's selection or background
        // color shows behind the number.
        gc.drawText(text, x, y, true);

        gc.setForeground(previousForeground);
        gc.setFont(previousFont);
    }

    private int measureCount(GC gc, int count) {
        int width = padding;
        // Measuring always uses the non-highlighted icon, so the width assumes both icon variants
        // are the same size.
        Image icon = IconRegistry.getImage(IconKey.GitPullColor);
        if (icon != null) {
            width += icon.getBounds().width + iconSpacing;
        }
        Font previousFont = gc.getFont();
        // Uses the same tree font as drawCount, so the measured and drawn text widths agree.
        gc.setFont(tree.getFont());
        width += gc.textExtent(String.valueOf(count)).x;
        gc.setFont(previousFont);
        return width;
    }

    private static int countOf(Widget widget) {
        if (widget instanceof TreeItem item) {
            Object data = item.getData();
            if (data instanceof LocalGitRepo repo) {
                return repo.getStatus();
            }
        }
        return 0;
    }
}
