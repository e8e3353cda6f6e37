/*
 * Feeds a JFace tree viewer with masking methods as roots and their nodes below them, hiding
 * children according to the FilterMode of the masking they belong to. getElements takes the viewer
 * input as an array of MaskingMethod. getChildren lists either a method's node children or a
 * MaskingNode's children, keeping all of them, only the masked ones or only the unmasked ones
 * through the FilterMode predicates. hasChildren uses the same predicates for MaskingVisitor
 * elements so that expand markers follow the filter.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Provider of tree contents
 */
public class FieldTreeContentProvider implements ITreeContentProvider {
    @Override
    public Object[] getElements(final Object inputElement) {
        // A null input yields an empty array; any non-null input must be a MaskingMethod[] or the
        // cast throws ClassCastException.
        return Objects.requireNonNullElseGet((MaskingMethod[])inputElement, () -> new Object[0]);
    }

    @Override
    public Object[] getChildren(final Object parentElement) {
        // Elements of any other type keep this empty array, so they show no children.
        Object[] result = new Object[0];

        if (parentElement instanceof MaskingMethod) {
            final MaskingMethod methodVisitor = (MaskingMethod)parentElement;
            final FilterMode mode = methodVisitor.getFilterMode();

            // A null mode makes the switch throw NullPointerException; a mode outside the three
            // cases throws IllegalStateException.
            switch (mode) {
            case SHOW_ALL_FIELDS:
                result = methodVisitor.node.getChildren().toArray();
                break;
            case SHOW_ONLY_MASKED_FIELDS:
                result = methodVisitor.node.getChildren().stream()
                    .filter(FilterMode::filterOnlyMaskedNodes)
                    .toArray();
                break;
            case SHOW_ONLY_UNMASKED_FIELDS:
                result = methodVisitor.node.getChildren().stream()
                    .filter(FilterMode::filterOnlyUnmaskedNodes)
                    .toArray();
                break;
            default:
                throw new IllegalStateException("Invalid filter option");
            }
        } else if (parentElement instanceof MaskingNode) {
            final MaskingNode fieldMasking = (MaskingNode)parentElement;
            // The filter mode comes from the node's getMasking() result, not from the node itself.
            final FilterMode mode = fieldMasking.getMasking().getFilterMode();
            final List children = fieldMasking.getChildren();

            switch (mode) {
            case SHOW_ALL_FIELDS:
                result = children.toArray();
                break;
            case SHOW_ONLY_MASKED_FIELDS:
                result = children.stream()
                    .filter(FilterMode::filterOnlyMaskedNodes)
                    .toArray();
                break;
            case SHOW_ONLY_UNMASKED_FIELDS:
                result = children.stream()
                    .filter(FilterMode::filterOnlyUnmaskedNodes)
                    .toArray();
                break;
            default:
                throw new IllegalStateException("Invalid filter option");
            }
        }

        return result;
    }

    @Override
    public Object getParent(final Object element) {
        // Returning null means the viewer gets no parent for any element.
        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
        if (element instanceof MaskingMethod) {
            // Counts the node's children without applying the filter mode.
            return ((MaskingMethod)element).node.hasChildren();
        }

        if (element instanceof MaskingVisitor) {
            final MaskingVisitor visitor = (MaskingVisitor)element;
            final FilterMode mode = visitor.getMasking().getFilterMode();

            // anyMatch stops at the first child that passes the filter; an unrecognised mode falls
            // back to the unfiltered check rather than throwing.
            switch (mode) {
            case SHOW_ALL_FIELDS:
                return visitor.hasChildren();
            case SHOW_ONLY_MASKED_FIELDS:
                return visitor.getChildren().stream()
                    .anyMatch(FilterMode::filterOnlyMaskedNodes);
            case SHOW_ONLY_UNMASKED_FIELDS:
                return visitor.getChildren().stream()
                    .anyMatch(FilterMode::filterOnlyUnmaskedNodes);
            default:
                return visitor.hasChildren();
            }
        }

        // Any other element reports children only if it is a GroupNode.
        return element instanceof GroupNode;
    }
}
