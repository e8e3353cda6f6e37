/*
 * Places a list of sized items into rows no wider than maxWidth, and returns the placements in
 * input order along with the total height. Each row holds at least one item, so an item wider than
 * maxWidth gets a row of its own with its width clamped.
 */
package t3.eldanex.gui.support;

import java.util.ArrayList;
import java.util.List;

// Wraps items into rows; each row is centred horizontally and its items vertically
final class FlowLayoutBuilder {

    private final int maxWidth;
    private final int spacing;
    private final List<PlacedChip> placements = new ArrayList<>();

    private FlowLayoutBuilder(int maxWidth, int spacing) {
        this.maxWidth = maxWidth;
        this.spacing = spacing;
    }

    static FlowLayoutResult layoutItems(List<ChipSize> sizes, int maxWidth, int spacing) {
        return new FlowLayoutBuilder(maxWidth, spacing).doLayout(sizes);
    }

    private FlowLayoutResult doLayout(List<ChipSize> sizes) {
        int y = 0;
        int index = 0;
        while (index < sizes.size()) {
            int rowEnd = findRowEnd(sizes, index);
            // Each row adds its height plus one gap, and the trailing gap is removed at the end:
            // rows 20 and 30 high with spacing 5 give y = 55 and a height of 50, and an empty list
            // gives 0.
            y += placeRow(sizes.subList(index, rowEnd), y) + spacing;
            index = rowEnd;
        }
        return new FlowLayoutResult(List.copyOf(placements), Math.max(0, y - spacing));
    }

    private int findRowEnd(List<ChipSize> sizes, int start) {
        int rowWidth = clampedWidth(sizes.get(start));
        int end = start + 1;
        // The first item is always taken, so the loop always advances. With maxWidth 100, spacing
        // 10 and widths 40, 40, 30, the row is 40+10+40=90, and the next item would make it 130,
        // so the row ends before the third item.
        while (end < sizes.size()
            && rowWidth + spacing + sizes.get(end).width() <= maxWidth) {
            rowWidth += spacing + sizes.get(end).width();
            end++;
        }
        return end;
    }

    private int placeRow(List<ChipSize> row, int y) {
        int rowWidth = spacing * (row.size() - 1);
        int rowHeight = 0;
        for (ChipSize chip : row) {
            rowWidth += clampedWidth(chip);
            rowHeight = Math.max(rowHeight, chip.height());
        }
        // Centres the row, and Math.max stops x going negative: a 90-wide row in 100 starts at
        // x=5.
        int x = Math.max(0, (maxWidth - rowWidth) / 2);
        for (ChipSize chip : row) {
            int width = clampedWidth(chip);
            placements.add(
                new PlacedChip(x, y + (rowHeight - chip.height()) / 2, width, chip.height())
            );
            x += width + spacing;
        }
        return rowHeight;
    }

    private int clampedWidth(ChipSize chip) {
        return Math.max(0, Math.min(chip.width(), maxWidth));
    }
}
