/*
 * Roots a tree of field nodes for one collection: child looks up or creates a top-level field by
 * name, accept merges another field's rules into the matching child, and attachTo adopts a node as
 * it is. Each of these gives the child this node's masking, so the whole tree points at one
 * configuration. toMap and fromMap convert the tree to nested maps with a "kind" string and a
 * "children" list, and duplicate makes a deep copy.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.utils.sqlexport.types.FieldDescriptor;

/** A node that only groups fields, such as the top-level fields of a collection. */
class GroupNode extends MaskingNode {

    private final NodeKind kind;

    GroupNode(NodeKind kind) {
        this.kind = kind;
    }

    NodeKind getKind() {
        return kind;
    }

    /** The top-level field of that name, created when absent. */
    MaskingVisitor child(String name) {
        // Exact-name linear scan in which the first match wins; a miss adds the field, so repeated
        // lookups of one name return the same node.
        for (Object child : children) {
            if (child instanceof MaskingVisitor v && v.getName().equals(name)) {
                return v;
            }
        }
        // A top-level field's descriptor path is just its own name.
        MaskingVisitor created = new MaskingVisitor(this, name, new FieldDescriptor(List.of(name)));
        // The new field gets the same owning configuration as this group.
        created.setMasking(getMasking());
        children.add(created);
        return created;
    }

    @Override
    boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    boolean isExpanded() {
        // A group is always shown expanded and has no collapsed state.
        return true;
    }

    @Override
    MaskingNode duplicate() {
        // Each child duplicates itself, and attachTo then re-parents the duplicate and gives it
        // the copy's masking.
        GroupNode copy = new GroupNode(kind);
        copy.setMasking(getMasking());
        for (Object child : children) {
            copy.attachTo(((MaskingNode) child).duplicate());
        }
        return copy;
    }

    @Override
    protected MaskingNode attachTo(MaskingNode what) {
        // Unlike child, attachTo does no name check, so it keeps whatever names the attached nodes
        // have.
        what.parent = this;
        what.setMasking(getMasking());
        children.add(what);
        return what;
    }

    /** Merges the visitor's rules into the top-level field of the same name. */
    @Override
    void accept(MaskingVisitor visitor) {
        // A visitor named "email" merges into the existing "email" child, or into a new one if
        // there is none.
        child(visitor.getName()).accept(visitor);
    }

    @Override
    List getChildren() {
        return children;
    }

    @Override
    Map toMap() {
        Map map = new HashMap();
        map.put("kind", kind.toString());
        List childMaps = new ArrayList();
        for (Object child : children) {
            childMaps.add(((MaskingNode) child).toMap());
        }
        map.put("children", childMaps);
        return map;
    }

    static GroupNode fromMap(Map map) {
        // A missing or unrecognised kind falls back to VIRTUAL_SUB_FIELDS.
        NodeKind kind = (NodeKind) NodeKind.fromString((String) map.get("kind")).orElse(NodeKind.VIRTUAL_SUB_FIELDS);
        GroupNode node = new GroupNode(kind);
        for (Object child : (List) map.getOrDefault("children", List.of())) {
            // Children are read with an empty descriptor path and given no masking here;
            // MaskingMethod binds the loaded tree when it wraps it.
            node.children.add(MaskingVisitor.fromMap(node, new FieldDescriptor(List.of()), (Map) child));
        }
        return node;
    }

    @Override
    boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public String toString() {
        return kind.toString();
    }
}
