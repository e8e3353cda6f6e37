package t3.eldanex.gui.support;

/** The preferred size of one chip. */
record ChipSize(int width, int height) {
}
