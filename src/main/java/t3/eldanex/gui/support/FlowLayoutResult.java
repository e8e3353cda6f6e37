package t3.eldanex.gui.support;

import java.util.List;

/** The chips' places, in child order, and the total height of the rows. */
record FlowLayoutResult(List<PlacedChip> placements, int height) {
}
