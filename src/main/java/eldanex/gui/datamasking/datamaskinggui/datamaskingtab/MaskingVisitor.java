package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import t3.utils.document.FieldType;
import t3.utils.sqlexport.types.FieldDescriptor;

/**
 * One field of the masked collection: a masking per type the field was seen with, and the fields
 * below it. As the argument of {@link MaskingNode#accept(MaskingVisitor)} it carries the rules to
 * merge into a node of the same path.
 */
public class MaskingVisitor extends MaskingNode {

    private final String name;
    private final FieldDescriptor path;
    /**
     * At most one masking per field type is kept by addFieldMasking and accept; insertion order is
     * kept, so getRule returns the earliest masking of a type.
     */
    private final LinkedHashSet<FieldMasking> fieldMaskings = new LinkedHashSet<>();
    private boolean expanded;

    MaskingVisitor(MaskingNode parent, String name, FieldDescriptor path) {
        this.parent = parent;
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    /** Where the field sits in the documents. */
    public FieldDescriptor getCollection() {
        return path;
    }

    public LinkedHashSet<FieldMasking> getFieldMaskings() {
        return fieldMaskings;
    }

    /** The masking for values of the given type, if the field was seen with that type. */
    public Optional<FieldMasking> getRule(FieldType type) {
        // When several maskings share a type, the first one added wins.
        return fieldMaskings.stream().filter(m -> m.getMongoType().getFieldType() == type).findFirst();
    }

    /** Adds a masking for a type not held yet; a type already held keeps its masking. */
    void addFieldMasking(FieldMasking masking) {
        if (getRule(masking.getMongoType().getFieldType()).isEmpty()) {
            fieldMaskings.add(masking);
        }
    }

    /** True when a value of this field is masked. */
    public boolean hasMasking() {
        // An unsupported masking does not count, whatever technique it names.
        return fieldMaskings.stream().anyMatch(m -> m.getMasking() != MaskingType.NOT_MASKED && !m.isUnsupported());
    }

    /**
     * True when this field or any field below it is masked; children that are not MaskingVisitor
     * are skipped.
     */
    boolean hasMaskingBelow() {
        return hasMasking() || ((List<MaskingNode>) children).stream()
                .anyMatch(c -> c instanceof MaskingVisitor v && v.hasMaskingBelow());
    }

    /**
     * Unlike hasMasking, a NOT_MASKED masking counts here even when it is unsupported.
     */
    boolean hasUnmaskedBelow() {
        return fieldMaskings.stream().anyMatch(m -> m.getMasking() == MaskingType.NOT_MASKED)
                || ((List<MaskingNode>) children).stream()
                        .anyMatch(c -> c instanceof MaskingVisitor v && v.hasUnmaskedBelow());
    }

    /** The child field of that name, created when absent. */
    MaskingVisitor child(String childName) {
        for (Object child : children) {
            if (child instanceof MaskingVisitor v && v.name.equals(childName)) {
                return v;
            }
        }
        // The new child's path extends this one, e.g. a child "zip" of "address" gets
        // "address.zip", and it takes this node's masking.
        MaskingVisitor created = new MaskingVisitor(this, childName, path.child(childName));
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
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    MaskingNode duplicate() {
        // The copy names the same parent but is not added to that parent's children.
        MaskingVisitor copy = new MaskingVisitor(parent, name, path);
        copy.expanded = expanded;
        copy.setMasking(getMasking());
        for (FieldMasking masking : fieldMaskings) {
            // Each masking is copied, so editing the copy leaves this node's rules as they are.
            copy.fieldMaskings.add(masking.copy());
        }
        for (Object child : children) {
            // Children are copied deep and hung under the copy through attachTo, which also gives
            // each one the copy's masking.
            copy.attachTo(((MaskingNode) child).duplicate());
        }
        return copy;
    }

    @Override
    protected MaskingNode attachTo(MaskingNode what) {
        // Reparents the node and replaces its masking with this node's.
        what.parent = this;
        what.setMasking(getMasking());
        children.add(what);
        return what;
    }

    /** Takes over the rules the visitor holds for the same field, and those of its children. */
    @Override
    void accept(MaskingVisitor visitor) {
        // A type held on both sides is updated in place, so the masking object held here stays the
        // same; types only the visitor has are added as copies, and types only this node has stay.
        for (FieldMasking rule : visitor.fieldMaskings) {
            Optional<FieldMasking> own = getRule(rule.getMongoType().getFieldType());
            if (own.isPresent()) {
                own.get().setMasking(rule.getMasking());
                // The configuration is copied so the two trees never share one.
                own.get().setConfiguration(rule.getConfiguration() == null ? null : rule.getConfiguration().copy());
                own.get().setWarnWhenNotMasked(rule.isWarnWhenNotMasked());
            } else {
                fieldMaskings.add(rule.copy());
            }
        }
        for (Object child : visitor.children) {
            if (child instanceof MaskingVisitor v) {
                // Children are matched by name; a missing one is created first and so starts with
                // this node's masking.
                child(v.name).accept(v);
            }
        }
    }

    @Override
    List getChildren() {
        return children;
    }

    @Override
    Map toMap() {
        // The path, the expanded state and the node-level masking are not written; fromMap
        // rebuilds the path from the parent's path and the name.
        Map map = new HashMap();
        map.put("name", name);
        List maskings = new ArrayList();
        for (FieldMasking masking : fieldMaskings) {
            maskings.add(masking.toMap());
        }
        map.put("fieldMaskings", maskings);
        List childMaps = new ArrayList();
        for (Object child : children) {
            childMaps.add(((MaskingNode) child).toMap());
        }
        map.put("children", childMaps);
        return map;
    }

    static MaskingVisitor fromMap(MaskingNode parent, FieldDescriptor parentPath, Map map) {
        String name = (String) map.get("name");
        MaskingVisitor node = new MaskingVisitor(parent, name, parentPath.child(name));
        for (Object masking : (List) map.getOrDefault("fieldMaskings", List.of())) {
            node.fieldMaskings.add(FieldMasking.fromMap((Map) masking));
        }
        for (Object child : (List) map.getOrDefault("children", List.of())) {
            // Children are added directly, not through child(), so they do not take this node's
            // masking.
            node.children.add(fromMap(node, node.path, (Map) child));
        }
        return node;
    }

    @Override
    boolean isEmpty() {
        // A field with neither maskings nor children counts as empty.
        return fieldMaskings.isEmpty() && children.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }
}
