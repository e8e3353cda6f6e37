package t3.eldanex.gui.support;

/** Where a chip goes in the flow: its position and size. */
record PlacedChip(int x, int y, int width, int height) {
}
