package t3.eldanex.gui.support;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

import t3.utils.swt.SwtUtils;

/**
 * A {@link Layout} that places attachment chips at the positions computed by {@link FlowLayoutBuilder}
 * from the chips' preferred sizes and the container width.
 * <p>
 * This class only measures and places controls.
 */
class ChipFlowLayout extends Layout
{
    /** Gap between chips. */
    private static final int chipGap = 5;

    @Override
    protected Point computeSize(Composite composite,int wHint,int hHint,boolean flushCache)
    {
        List<ChipSize> sizes = measureChildren(composite.getChildren());
        // Without a width hint, the preferred width puts every chip on one row.
        int width = wHint != SWT.DEFAULT ? wHint : totalWidth(sizes);
        int height = hHint != SWT.DEFAULT
                ? hHint
                : FlowLayoutBuilder.layoutItems(sizes,width,spacing()).height();
        return new Point(width,height);
    }

    @Override
    protected void layout(Composite composite,boolean flushCache)
    {
        Control[] children = composite.getChildren();
        Rectangle area = composite.getClientArea();
        // Placements are read by index, so they must come back one per child, in child order.
        // Every call measures afresh; flushCache is not used.
        FlowLayoutResult result = FlowLayoutBuilder.layoutItems(measureChildren(children),area.width,spacing());
        for (int i = 0; i < children.length; i++)
        {
            PlacedChip placed = result.placements().get(i);
            // Placements are relative to the client area's origin.
            children[i].setBounds(area.x+placed.x(),area.y+placed.y(),placed.width(),placed.height());
        }
    }

    private static List<ChipSize> measureChildren(Control[] children)
    {
        List<ChipSize> sizes = new ArrayList<>();
        for (Control child : children)
        {
            // Each chip's preferred size, already capped at the chip's maximum width.
            Point size = child.computeSize(SWT.DEFAULT,SWT.DEFAULT);
            sizes.add(new ChipSize(size.x,size.y));
        }
        return sizes;
    }

    /** Width of all chips side by side, for an unconstrained container width. */
    private static int totalWidth(List<ChipSize> sizes)
    {
        // n chips have n-1 gaps. For example, three 100-pixel chips at a 5-pixel gap give 310; no
        // chips give 0.
        int width = spacing()*Math.max(0,sizes.size()-1);
        for (ChipSize size : sizes)
            width += size.width();
        return width;
    }

    /** The gap between chips, scaled. */
    private static int spacing()
    {
        return SwtUtils.scaleX(chipGap);
    }
}
