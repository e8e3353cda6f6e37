package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

import t3.utils.document.FieldType;

/** Which actions of the rule editor the node selected in its field tree allows. */
class MaskingPermissions {

    private final MaskingRuleEditor editor;

    MaskingPermissions(MaskingRuleEditor editor) {
        this.editor = editor;
    }

    boolean isAllowed(MaskingAction action) {
        MaskingNode node = editor.selectedNode();
        // Nothing selected allows nothing at all.
        if (!(node instanceof MaskingVisitor field)) {
            // The root of the tree holds the top-level fields: a field can only be added to it.
            return node != null && action == MaskingAction.ADD_CHILD;
        }
        List siblings = field.getParent().getChildren();
        return switch (action) {
        // Edit needs at least one type to set a technique for.
        case EDIT_MASKING -> !field.getFieldMaskings().isEmpty();
        // A child may be added where the field already has children or was seen as an object or
        // embedded document.
        case ADD_CHILD -> field.hasChildren() || field.getFieldMaskings().stream()
                .anyMatch(m -> m.getMongoType().getFieldType() == FieldType.OBJECT
                        || m.getMongoType().getFieldType() == FieldType.DOCUMENT);
        case ADD_SIBLING -> true;
        // Remove applies when there is a masking to clear, or when the field itself can be
        // deleted.
        case REMOVE_MASKING -> field.hasMasking() || isAddedByHand(field);
        // The first field cannot move up and the last cannot move down. These checks keep move's
        // swap in range.
        case MOVE_UP -> siblings.indexOf(field) > 0;
        case MOVE_DOWN -> siblings.indexOf(field) < siblings.size() - 1;
        };
    }

    /** A field that no sample of the collection showed: it was added in the rule editor. */
    static boolean isAddedByHand(MaskingVisitor field) {
        // A field with no types at all also counts as added by hand, because noneMatch is true on
        // an empty list.
        return field.getFieldMaskings().stream().noneMatch(FieldMasking::isDetected);
    }
}
