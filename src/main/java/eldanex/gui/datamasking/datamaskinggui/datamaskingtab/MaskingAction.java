package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** Actions available on a data masking node. */
public enum MaskingAction {

    /**
     * Order of declaration is the order of ordinal values.
     */
    EDIT_MASKING,
    ADD_CHILD,
    ADD_SIBLING,
    REMOVE_MASKING,
    MOVE_UP,
    MOVE_DOWN;
}
