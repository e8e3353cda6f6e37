package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.EnumSet;
import java.util.Optional;

/** Kinds of Node not corresponding to actual masking settings */
enum NodeKind {

    /** Virtual node grouping the sub-fields. */
    VIRTUAL_SUB_FIELDS ("Fields"),

    /** Virtual node grouping the indices. */
    VIRTUAL_INDICES    ("Indices");

    private final String nodeDescription;

    NodeKind(String nodeDescription) {
        this.nodeDescription = nodeDescription;
    }

    /**
     * Also used by fromString for lookup, so the description must stay unique across constants.
     */
    final String getNodeDescription() {
        return nodeDescription;
    }

    @Override
    public String toString() {
        return nodeDescription;
    }

    /**
     * Matches the exact description text, case-sensitive, as produced by toString; unknown or null
     * text yields an empty Optional.
     */
    static Optional fromString(String text) {
        return EnumSet.allOf(NodeKind.class)
                             .stream()
                             .filter(kind -> kind.getNodeDescription().equals(text))
                             .findAny();
    }
}
