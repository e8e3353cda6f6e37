package t3.eldanex.gui.support;

import java.util.Objects;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

import t3.utils.swt.SwtUtils;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;

/**
 * A chip showing the name of an attached log file: a light grey rounded background, a file icon, the
 * file name and a close ("x") cross. Use {@link #computeSize(int, int, boolean)} to size the chip to
 * its filename, up to a maximum width.
 * <p>
 * Appearance:
 * <pre>
 *   +-----------------------------------+
 *   | [file-icon]  app-logs.zip    (x) |
 *   +-----------------------------------+
 * </pre>
 * The close cross is only drawn while hovered or focused. Colors resolve through
 * {@link Theme#getColor}.
 * <p>
 * <b>Interaction</b> (also usable with the keyboard alone):
 * <ul>
 *   <li>clicking the close cross deletes the chip;</li>
 *   <li>when focus is on the chip, pressing <b>Delete</b> or <b>Backspace</b> on key <i>down</i> and
 *       then key <i>up</i> deletes it;</li>
 *   <li><b>Tab</b>, <b>Shift+Tab</b> and <b>Escape</b> traverse out of the chip.</li>
 * </ul>
 * The delete callback is supplied by the owner.
 * <p>
 * <b>Accessibility</b>: the chip reports itself as a list item.
 */
class SupportChip extends Canvas
{
    /**
     * Theme keys for the chip colors; each is passed to Theme.getColor together with the RGB
     * declared below it.
     */
    private static final String chipBackgroundKey = "support-chip-background";
    private static final String chipTextKey = "support-chip-text";
    /** Light grey chip body. */
    private static final RGB chipBackgroundColor = new RGB(217,217,217);
    /** Dark grey filename + cross. */
    private static final RGB chipTextColor = new RGB(66,66,66);

    /** The longest a chip can be; anything beyond this is ellipsised. */
    private static final int maxWidth = 220;
    /**
     * Also used as the side of the close cross's square and as its distance from the chip's right
     * edge (see closeSize and closeBounds).
     */
    private static final int iconInset = 8;
    private static final int verticalPadding = 3;
    private static final int iconGap = 5;
    private static final int cornerRadius = 10;
    private static final int chipPadding = 8;
    private static final int focusInset = 1;
    private static final String deleteLabel = "Delete";

    /** The traverse details allowed so Tab / Shift+Tab / Escape leave the chip (see {@link #onTraverse}). */
    private static final Set<Integer> traverseDetails =
            Set.of(SWT.TRAVERSE_TAB_NEXT,SWT.TRAVERSE_TAB_PREVIOUS,SWT.TRAVERSE_ESCAPE);

    final String text;
    private final Image icon;
    private final Runnable onRemove;
    private boolean hovered;
    /** Whether a Delete / Backspace key-down has been seen on this chip, awaiting the matching key-up. */
    private boolean armed;

    SupportChip(Composite parent,String displayName,Runnable onRemove)
    {
        // Double buffering avoids flicker, since every hover and focus change repaints the whole
        // chip.
        super(parent,SWT.DOUBLE_BUFFERED);
        text = Objects.requireNonNull(displayName);
        icon = IconRegistry.getImage(IconKey.File);
        this.onRemove = Objects.requireNonNull(onRemove);
        // The tooltip always carries the full name because the drawn text may be ellipsised.
        setToolTipText(displayName);
        addPaintListener(e -> paintChip(e.gc));
        addListener(SWT.MouseEnter,e -> setHovered(true));
        addListener(SWT.MouseExit,e -> setHovered(false));
        // Taking focus on press keeps the cross visible and lets Delete or Backspace act on a chip
        // that was clicked.
        addListener(SWT.MouseDown,e -> setFocus());
        addListener(SWT.MouseUp,this::onMouseUp);
        addListener(SWT.KeyDown,this::onKeyDown);
        addListener(SWT.KeyUp,this::onKeyUp);
        addListener(SWT.Traverse,this::onTraverse);
        addListener(SWT.FocusIn,e -> redraw());
        // Losing focus cancels a pending Delete/Backspace press, so a later key-up cannot remove
        // the chip.
        addListener(SWT.FocusOut,e -> clearArmed());
        getAccessible().addAccessibleListener(new NamedItemAccessibility(this));
        getAccessible().addAccessibleControlListener(new ChipAccessibleControl(this));
    }

    @Override
    public Point computeSize(int wHint,int hHint,boolean changed)
    {
        // A temporary GC only measures the text; the finally block releases it even if measuring
        // throws.
        GC gc = new GC(this);
        Point textExtent;
        try
        {
            textExtent = gc.textExtent(text);
        }
        finally
        {
            gc.dispose();
        }
        // Width is capped at the scaled maximum, and longer names are cut to fit when painted. For
        // example, at 100% scale with a 16-pixel icon the extra is 2*8+16+2*5+8 = 50, so a
        // 200-pixel name gives min(250, 220) = 220.
        int width = Math.min(textExtent.x+extraWidth(),SwtUtils.scaleX(maxWidth));
        int height = Math.max(textExtent.y,iconSize().y)+2*SwtUtils.scaleY(verticalPadding);
        // Explicit hints replace the computed width or height.
        return new Point(wHint == SWT.DEFAULT ? width : wHint,hHint == SWT.DEFAULT ? height : hHint);
    }

    /** Width the chip needs around its text: inner padding + icon + gaps + close cross. */
    private int extraWidth()
    {
        return 2*SwtUtils.scaleX(chipPadding)+iconSize().x+2*iconGap()+closeSize();
    }

    private Point iconSize()
    {
        Rectangle bounds = icon.getBounds();
        return new Point(bounds.width,bounds.height);
    }

    private static int iconGap()
    {
        return SwtUtils.scaleX(iconGap);
    }

    private static int closeSize()
    {
        return SwtUtils.scaleX(iconInset);
    }

    private void paintChip(GC gc)
    {
        Rectangle area = getClientArea();
        int arc = SwtUtils.scaleX(cornerRadius);
        gc.setAntialias(SWT.ON);
        // Filling with the parent's background first keeps the corners outside the rounded body
        // from showing stale pixels.
        gc.setBackground(getParent().getBackground());
        gc.fillRectangle(area);
        gc.setBackground(Theme.getColor(chipBackgroundKey,chipBackgroundColor));
        gc.fillRoundRectangle(area.x,area.y,area.width,area.height,arc,arc);
        gc.setForeground(Theme.getColor(chipTextKey,chipTextColor));

        int contentX = area.x+SwtUtils.scaleX(iconInset);
        // Vertically centred icon.
        Point iconSize = iconSize();
        gc.drawImage(icon,contentX,area.y+(area.height-iconSize.y)/2);
        // Then the text, ellipsised to the space left.
        int textX = contentX+iconSize.x+iconGap();
        // This is the same extra width computeSize adds, so at its preferred width the text is
        // never cut.
        int textBudget = area.width-extraWidth();
        // Measuring with the painting GC keeps the font identical to the one that is drawn.
        String shown = TextEllipsis.ellipsize(text,textBudget,s -> gc.textExtent(s).x);
        gc.drawText(shown,textX,area.y+(area.height-gc.textExtent(shown).y)/2,true);
        if (hovered || isFocusControl())
            drawCloseCross(gc,closeBounds(area));
        if (isFocusControl())
        {
            // Focus outline.
            int inset = SwtUtils.scaleX(focusInset);
            // The minus one keeps the outline's right and bottom edges inside the client area.
            gc.drawRoundRectangle(area.x+inset,area.y+inset,
                    area.width-2*inset-1,area.height-2*inset-1,arc,arc);
        }
    }

    private static void drawCloseCross(GC gc,Rectangle bounds)
    {
        int right = bounds.x+bounds.width;
        int bottom = bounds.y+bounds.height;
        gc.drawLine(bounds.x,bounds.y,right,bottom);
        gc.drawLine(bounds.x,bottom,right,bounds.y);
    }

    /** Square hit/visual area of the close cross, at the right of the chip, vertically centred. */
    private static Rectangle closeBounds(Rectangle area)
    {
        int size = closeSize();
        int x = area.x+area.width-SwtUtils.scaleX(iconInset)-size;
        return new Rectangle(x,area.y+(area.height-size)/2,size,size);
    }

    private void setHovered(boolean hovered)
    {
        this.hovered = hovered;
        redraw();
    }

    private void clearArmed()
    {
        armed = false;
        // Redrawing a disposed widget throws, and focus can be lost while the chip is being
        // disposed.
        if (!isDisposed()) redraw();
    }

    /** Clicking on the close cross removes the chip. */
    private void onMouseUp(Event e)
    {
        // Only the primary button counts. Removal happens on release, after MouseDown has already
        // given the chip focus.
        if (e.button == 1 && isOverClose(e.x,e.y))
            onRemove.run();
    }

    private boolean isOverClose(int x,int y)
    {
        Rectangle area = getClientArea();
        // Anything from half a gap left of the cross to the chip's right edge counts.
        return area.contains(x,y) && x >= closeBounds(area).x-iconGap()/2;
    }

    /** Arms the delete-on-key-up handshake when Delete/Backspace is pressed on the chip. */
    private void onKeyDown(Event e)
    {
        // This only arms. Removal waits for the key-up, so a key-up whose key-down went to another
        // control does nothing here.
        if (isDeleteKey(e)) armed = true;
    }

    /** Deletes the chip on the second half (key-up) of a Delete/Backspace press done on it. */
    private void onKeyUp(Event e)
    {
        if (isDeleteKey(e) && armed)
        {
            // Disarmed before the callback runs, because the callback may dispose this chip.
            armed = false;
            onRemove.run();
        }
    }

    private static boolean isDeleteKey(Event e)
    {
        return e.keyCode == SWT.DEL || e.keyCode == SWT.BS;
    }

    /** Lets Tab, Shift+Tab and Escape leave the chip. */
    private void onTraverse(Event e)
    {
        // Setting doit lets SWT carry out these traversals; any other detail keeps the value the
        // event arrived with.
        if (traverseDetails.contains(e.detail))
            e.doit = true;
    }
}
