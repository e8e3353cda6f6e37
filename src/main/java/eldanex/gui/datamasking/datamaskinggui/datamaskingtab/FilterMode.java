package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** Which fields the field tree shows. */
public enum FilterMode {
    /**
     * The description is the label shown for the mode.
     */
    SHOW_ALL_FIELDS("All fields"),
    SHOW_ONLY_MASKED_FIELDS("Masked fields"),
    SHOW_ONLY_UNMASKED_FIELDS("Unmasked fields");

    private final String description;

    FilterMode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** A field node that masks a value, itself or below. */
    static boolean filterOnlyMaskedNodes(Object node) {
        // Anything that is not a MaskingVisitor, null included, fails the test.
        return node instanceof MaskingVisitor visitor && visitor.hasMaskingBelow();
    }

    /** A field node that leaves a value unmasked, itself or below. */
    static boolean filterOnlyUnmaskedNodes(Object node) {
        // Anything that is not a MaskingVisitor, null included, fails the test.
        return node instanceof MaskingVisitor visitor && visitor.hasUnmaskedBelow();
    }
}
