package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** What happened in the masking rule editor. */
public enum MaskingEvent {
    /** The sample value of the preview changed. */
    EXAMPLE_UPDATE,
    /** Another field was selected. */
    SELECTION_CHANGED,
    /** The technique or a setting of the selected field changed. */
    MASKING_CHANGED
}
