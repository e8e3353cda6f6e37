/*
 * Adds custom painting and workspace connection handling to the connection tree viewer. Each
 * constructor installs the same pieces in the same order: an ItemViewerComparator bound to this
 * viewer, a PaintItem listener that draws a line after connection header rows, an EraseItem
 * listener that strips highlighting from those rows, PaintItem and Resize listeners for Locked and
 * Restricted badges, and an expansion handler. Badges are painted item by item during PaintItem,
 * while drawAllBadges walks the whole tree and shortens labels so they stop short of the badge.
 * connectWorkspace opens a placeholder's connection and, on failure, returns to the UI thread to
 * reset it.
 */
package app.eldanex.gui;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.model.RestrictionLevel;
import app.utils.FutureHelper;
import t3.utils.connlist.BaseConnectionTreeViewer;
import t3.utils.connlist.CollectionDetailNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectingPlaceholder;
import t3.utils.connlist.ConnectionHeaderNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.ObjectFolderNode;
import t3.utils.connlist.ParentedNode;
import t3.utils.connlist.RevealTarget;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionMode;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.SwtUtils;

/**
 * A tree viewer for the Connections panel.
 * It draws restriction badges next to locked or restricted nodes
 * and a horizontal line after connection header items.
 */
public class RestrictedTreeViewer extends BaseConnectionTreeViewer
{
    // Level offsets per node type
    static final Map<Class<?>, Integer> levelOffsets =
            Map.of(
                   ObjectFolderNode.class,     -1,
                   CollectionDetailNode.class, 2
            );
    SortMode sortMode = SortMode.BY_LABEL;

    // Color keys for restriction badge
    private static final String RESTRICTION_BADGE_BG_LIGHT = "__restriction_badge_bg_light";

    private static final String RESTRICTION_BADGE_BG_DARK = "__restriction_badge_bg_dark";

    private static final String RESTRICTION_BADGE_FG_LIGHT = "__restriction_badge_fg_light";

    private static final String RESTRICTION_BADGE_FG_DARK = "__restriction_badge_fg_dark";

    /**
     * Corner arc width and height passed to fillRoundRectangle.
     */
    private static final int BADGE_RADIUS = 8;

    /**
     * Space above and below the badge text, so a badge is the text height plus 4 pixels tall.
     */
    private static final int BADGE_TEXT_OFFSET = 2;

    /**
     * Space on each side of the badge text, so a badge is the text width plus 16 pixels wide.
     */
    private static final int BADGE_PADDING = 8;

    /**
     * Gap between the badge and the right edge of the client area; it also insets both ends of the
     * header line.
     */
    private static final int BADGE_MARGIN = 8;

    /**
     * Minimum space kept between a shortened label and its badge.
     */
    private static final int BADGE_GAP = 6;

    /**
     * A single-character ellipsis appended to shortened labels.
     */
    private static final String ELLIPSIS = "\u2026";

    static {
        // Registers the badge colours in the shared JFace registry when the class loads, so the
        // paint code can fetch the light or dark variant by key.
        ColorRegistry colors = JFaceResources.getColorRegistry();
        colors.put(RESTRICTION_BADGE_BG_LIGHT, new RGB(229, 230, 229));
        colors.put(RESTRICTION_BADGE_BG_DARK,  new RGB(49, 49, 49));
        colors.put(RESTRICTION_BADGE_FG_LIGHT, new RGB(153, 153, 153));
        colors.put(RESTRICTION_BADGE_FG_DARK,  new RGB(193, 192, 192));
    }

    public RestrictedTreeViewer(final Composite parent) {
        super(parent);
        initComparator();
        addLineListener();
        addEraseListener();
        addBadgeListeners();
        registerTreeListener();
    }

    public RestrictedTreeViewer(final Composite parent, final int style) {
        super(parent, style);
        initComparator();
        addLineListener();
        addEraseListener();
        addBadgeListeners();
        registerTreeListener();
    }

    public RestrictedTreeViewer(final Tree tree) {
        super(tree);
        initComparator();
        addLineListener();
        addEraseListener();
        addBadgeListeners();
        registerTreeListener();
    }

    private void registerTreeListener() {
        // A TreeExpansionHandler bound to this viewer receives the expand and collapse events.
        addTreeListener(new TreeExpansionHandler(this));
    }

    /**
     * Opens the connection behind a placeholder node unless an attempt is already running. The
     * placeholder's connecting mark blocks duplicate attempts, and each failure path clears it,
     * while a successful connection leaves it set here.
     */
    void connectWorkspace(final ConnectingPlaceholder placeholder) {
        if (placeholder.isConnecting()) {
            return;
        }
        // The mark is set before the request, so a second call made while the open is pending
        // returns early above.
        placeholder.startConnecting();
        try {
            // The raw future is cast to a MongoServerConnection consumer in the callback below; a null
            // connection counts as a failure.
            final ListenableFuture connFuture =
                    AppWindow.getInstance()
                            .getMongoApp()
                            .openConnection(
                                    placeholder.getSettings(),
                                    false,
                                    false,
                                    ConnectionMode.CONNECT);
            // With a null future no callback is registered, so the connecting mark is cleared
            // right away.
            if (null != connFuture) {
                // Both failure paths are posted through SwtUtils.runOnUiThread because
                // onConnectFailed changes widget state.
                FutureHelper.addCallback(
                        connFuture,
                        (Consumer<MongoServerConnection>) conn -> {
                            // A non-null connection needs no action in this callback.
                            if (null == conn) {
                                SwtUtils.runOnUiThread(
                                        getTree(),
                                        (Runnable)
                                                () -> onConnectFailed(placeholder));
                            }
                        },
                        (Consumer<Throwable>) error -> SwtUtils.runOnUiThread(
                                getTree(),
                                (Runnable)
                                        () -> onConnectFailed(placeholder)));
            } else {
                placeholder.stopConnecting();
            }
        } catch (final Exception e) {
            // An exception while requesting the connection is logged with the placeholder name,
            // and the mark is cleared so a later call can try again.
            Logger.error(
                    e,
                    "Failed to open workspace connection {0}",
                    (new Object[] { placeholder.getName() }));
            placeholder.stopConnecting();
        }
    }

    /**
     * Clears the connecting mark and collapses the placeholder node; the collapse is skipped if
     * the tree was disposed while the connection was pending.
     */
    private void onConnectFailed(final ConnectingPlaceholder placeholder) {
        placeholder.stopConnecting();
        if (!getTree().isDisposed()) {
            setExpandedState(placeholder, false);
        }
    }

    private void addLineListener() {
        // Draws a line after connection header items
        getTree().addListener(SWT.PaintItem, this::drawHeaderLine);
    }

    private void addEraseListener() {
        getTree().addListener(SWT.EraseItem, this::onEraseItem);
    }

    private void onEraseItem(final Event event) {
        // The event.detail flags tell SWT which default backgrounds to paint, so clearing HOT,
        // FOCUSED and SELECTED leaves header rows with no hover, focus or selection fill.
        if (event.item instanceof TreeItem
                && ((TreeItem) event.item).getData() instanceof ConnectionHeaderNode) {
            // Suppress selection, focus and hover highlighting for connection header items
            event.detail &= ~(SWT.HOT | SWT.FOCUSED | SWT.SELECTED);
        }
    }

    private void addBadgeListeners() {
        Tree tree = getTree();
        // Listener for SWT.PaintItem, which draws the badge for each item as it is painted.
        tree.addListener(SWT.PaintItem, this::drawRestrictionBadge);

        // Update item labels after resize
        tree.addListener(SWT.Resize, e -> drawAllBadges());
    }

    /**
     * Paints a rounded badge aligned to the right edge of the client area and centred vertically
     * in the row. The GC's font and colours are saved first and restored at the end because
     * event.gc belongs to the shared paint event.
     */
    private void drawRestrictionBadge(final Event event) {
        final String text = badgeText(event.item);
        if (null == text) {
            return;
        }

        final TreeItem treeItem = (TreeItem)event.item;
        final GC gc = event.gc;
        final Tree tree = getTree();

        final Font originalFont = gc.getFont();
        final Color originalFg = gc.getForeground();
        final Color originalBg = gc.getBackground();

        // Measures the text with the item's own font if it has one, otherwise with the tree font.
        final Font labelFont = null == treeItem.getFont() ? tree.getFont() : treeItem.getFont();
        gc.setFont(labelFont);
        final Point textSize = gc.textExtent(text);

        // Calculate rectangle position
        final int width = textSize.x + 2 * BADGE_PADDING;
        final int height = textSize.y + 2 * BADGE_TEXT_OFFSET;
        // Example: text of 50×16 px gives a 66×20 badge; in a 300 px wide client area it starts at
        // x = 300 - 8 - 66 = 226, and in a 24 px row at y = event.y + 2.
        final int x = tree.getClientArea().width - BADGE_MARGIN - width;
        final int y = event.y + (event.height - height) / 2;

        final ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
        final boolean isDark = ThemeSettings.INSTANCE.isDarkTheme();
        gc.setBackground(
                colorRegistry.get(
                        isDark ? RESTRICTION_BADGE_BG_DARK : RESTRICTION_BADGE_BG_LIGHT));
        gc.fillRoundRectangle(x, y, width, height, BADGE_RADIUS, BADGE_RADIUS);

        // Draw text
        gc.setForeground(
                colorRegistry.get(
                        isDark ? RESTRICTION_BADGE_FG_DARK : RESTRICTION_BADGE_FG_LIGHT));
        // The last argument draws the text with a transparent background, so the badge fill shows
        // behind the glyphs.
        gc.drawText(text, x + BADGE_PADDING, y + BADGE_TEXT_OFFSET, true);

        gc.setFont(originalFont);
        gc.setForeground(originalFg);
        gc.setBackground(originalBg);
    }

    /**
     * Draws nothing itself: it walks every item and resets its label so the text fits beside the
     * badge, and PaintItem paints the badge. The temporary GC is used only to measure text and is
     * disposed in every case.
     */
    private void drawAllBadges() {
        final Tree tree = getTree();
        // Resize events and the queued refresh pass can arrive after the tree is disposed, and a
        // GC cannot be created on a disposed widget.
        if (tree.isDisposed()) {
            return;
        }

        final GC gc = new GC(tree);
        try {
            drawBadges(tree.getItems(), gc);
        } finally {
            gc.dispose();
        }
    }

    /**
     * Depth-first: each item is handled before its children.
     */
    private void drawBadges(TreeItem[] items, GC gc) {
        for (TreeItem treeItem : items) {
            drawItemLabel(treeItem, gc);
            drawBadges(treeItem.getItems(), gc);
        }
    }

    /**
     * Acts only on items that have a badge and ColorableItem data. The label is rebuilt from
     * getName() each time, so an earlier shortening is undone once there is room again.
     */
    private void drawItemLabel(final TreeItem treeItem, GC gc) {
        final String text = badgeText(treeItem);
        if (null == text) {
            return;
        }

        final Object data = treeItem.getData();
        if (!(data instanceof ColorableItem)) {
            return;
        }
        final ColorableItem colorableItem = (ColorableItem)data;
        final Tree tree = getTree();

        gc.setFont(labelFont(treeItem, tree));

        // Calculate available width
        final int textWidth = gc.textExtent(text).x + 2 * BADGE_PADDING;
        // Example: client width 300, badge text 50 px (badge 66) and label text starting at x 40
        // give 300 - 8 - 66 - 6 - 40 = 180 px for the label.
        final int availableWidth =
                tree.getClientArea().width - BADGE_MARGIN - textWidth
                        - BADGE_GAP - treeItem.getTextBounds(0).x;

        final String originalName = colorableItem.getName();
        if (gc.textExtent(originalName).x <= availableWidth) {
            treeItem.setText(originalName);
            return;
        }

        // Truncate text
        final int ellipsisWidth = gc.textExtent(ELLIPSIS).x;
        // Drops one trailing character at a time and keeps the longest prefix that still fits with
        // the ellipsis; each length is measured again, so the cost grows with the length of the
        // name.
        for (int endIndex = originalName.length() - 1; endIndex > 0; endIndex--) {
            String truncated = originalName.substring(0, endIndex);
            if (gc.textExtent(truncated).x + ellipsisWidth <= availableWidth) {
                treeItem.setText(truncated + ELLIPSIS);
                return;
            }
        }

        // Reached when even a one-character prefix plus the ellipsis does not fit, or when the
        // name has at most one character.
        treeItem.setText(ELLIPSIS); // edge case
    }

    /**
     * Connection rows are measured with the dialog title font; other rows use the item font, or
     * the tree font if the item has none.
     */
    private Font labelFont(final TreeItem treeItem, final Tree tree) {
        if (treeItem.getData() instanceof ConnectionTreeNode) {
            return FontUtil.getFont(
                    AppFont.DIALOG_TITLE_MAIN_FONT,
                    tree.getDisplay());
        }
        return null == treeItem.getFont() ? tree.getFont() : treeItem.getFont();
    }

    /**
     * Maps an item to its badge label. Only a TreeItem whose data is a ParentedNode at LOCKED or
     * RESTRICTED level gets one; null means no badge, and both callers then skip the item.
     */
    private String badgeText(final Object item) {
        if (!(item instanceof TreeItem)) {
            return null;
        }

        final Object data = ((TreeItem)item).getData();
        if (!(data instanceof ParentedNode)) {
            return null;
        }

        final RestrictionLevel level = ((ParentedNode)data).getRestrictionLevel();
        if (RestrictionLevel.LOCKED == level) {
            return "Locked";
        }
        if (RestrictionLevel.RESTRICTED == level) {
            return "Restricted";
        }
        return null;
    }

    /**
     * Draws a horizontal line at mid-height from just past the header label to the right edge of
     * the client area, with each end inset by BADGE_MARGIN.
     */
    private void drawHeaderLine(final Event event) {
        if (!(event.item instanceof TreeItem)) {
            return;
        }

        final TreeItem treeItem = (TreeItem) event.item;
        if (!(treeItem.getData() instanceof ConnectionHeaderNode)) {
            return;
        }

        final Rectangle bounds = treeItem.getBounds();
        final Rectangle clientArea = getTree().getClientArea();
        final int x1 = bounds.x + bounds.width + BADGE_MARGIN;
        final int x2 = clientArea.width - BADGE_MARGIN;
        // Example: a label ending at x 280 in a 300 px area gives x1 = 288 and x2 = 292, a 4 px
        // line; a label ending at 284 or beyond draws nothing.
        if (x1 >= x2) {
            return; // no space to draw the line
        }

        final int y = bounds.y + bounds.height / 2;
        final GC gc = event.gc;
        final Color originalColor = gc.getForeground();
        final String lineColorKey = ThemeSettings.INSTANCE.isDarkTheme()
                ? "__workspace_header_line_dark"
                : "__workspace_header_line_light";
        gc.setForeground(JFaceResources.getColorRegistry().get(lineColorKey));
        gc.drawLine(x1, y, x2, y);
        gc.setForeground(originalColor);
    }

    private void initComparator() {
        setComparator(createComparator());
    }

    private ViewerComparator createComparator() {
        return new ItemViewerComparator(this);
    }

    /**
     * True for DatabaseNode and RevealTarget instances, and false for null and anything else.
     */
    static boolean isRestrictable(final Object anElement) {
        return anElement instanceof DatabaseNode
                || anElement instanceof RevealTarget;
    }
    /**
     * Returns {@code true} if both args are {@link ColorableItem} tree nodes.
     *
     * @param one the first arg
     * @param two the second arg
     *
     * @return {@code true} if both args are {@link ColorableItem} tree nodes
     */
    static boolean isBothTreeNodes(final Object one, final Object two) {
        return one instanceof ColorableItem && two instanceof ColorableItem;
    }

    /**
     * Sets the sort mode of this tree.
     *
     * @param sortMode the new sort mode to apply
     */
    public void setSortMode(final SortMode sortMode) {
        // Only stores the mode; nothing here re-sorts or refreshes the viewer.
        this.sortMode = sortMode;
    }

    /**
     * A full refresh (null item or the tree itself) queues drawAllBadges with asyncExec, so labels
     * are fitted after the refreshed items exist; refreshes of single items do not re-fit labels.
     */
    @Override
    protected void internalRefresh(
            final Widget item,
            final Object element,
            final boolean doStruct,
            final boolean updateLabels) {

        super.internalRefresh(item, element, doStruct, updateLabels);

        if (item == null || getTree() == item) {
            getTree().getDisplay().asyncExec(this::drawAllBadges);
        }
    }

    /**
     * RevealTarget and IndexNode data decide for themselves whether the item shows an expand
     * arrow; any other data falls back to the base viewer.
     */
    @Override
    public boolean hasChildren(final TreeItem treeItem) {
        final Object data =  treeItem.getData();
        if (data instanceof RevealTarget) {
            final RevealTarget revealTarget = (RevealTarget)data;
            return revealTarget.hasChildren();
        } else if (data instanceof IndexNode) {
            final IndexNode indexNode = (IndexNode)data;
            return indexNode.hasChildren();
        }
        return super.hasChildren(treeItem);
    }

}
