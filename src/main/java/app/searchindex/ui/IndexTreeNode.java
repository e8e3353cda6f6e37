/*
 * Builds a display tree from an index definition. The root holds one group node for each
 * FieldGroup that has at least one field, ordered as the enum declares; each group holds a field
 * node per field, keyed by its path, carrying attribute leaves and an optional hnswOptions group.
 * Every node stores its source (the definition for the root, the parent node otherwise), a key
 * turned into display text through DocumentMessages, and a value that only attribute leaves carry.
 */
package app.searchindex.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.vectorsearch.HnswOptions;
import app.vectorsearch.VectorSearchIndexEntry;
import app.vectorsearch.SearchField;
import app.utils.DocumentMessages;

/**
 * Display node for an index definition in the detail tree.
 *
 * <p>Build tree with {@link #fromModel}; it groups fields by their field group.</p>
 */
final class IndexTreeNode {

    /**
     * The definition for the root node, the parent node for every other node.
     */
    private final Object source;
    private final String key;
    private final String value;
    private final NodeKind kind;
    private final List<IndexTreeNode> children = new ArrayList<>();

    private IndexTreeNode(
            Object source,
            String key,
            String value,
            NodeKind kind
    ) {
        this.source = source;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }

    /**
     * Builds the root tree node for an index definition.
     */
    static IndexTreeNode fromModel(VectorSearchIndexEntry definition) {
        // The root has key "latestDefinition" and no value, so it displays only its label.
        IndexTreeNode root = new IndexTreeNode(
                definition, "latestDefinition", null, NodeKind.GROUP);

        // EnumMap keeps the groups in declaration order.
        Map<FieldGroup, IndexTreeNode> groupNodes =
                new EnumMap<>(FieldGroup.class);

        // A group node is created on the first field that belongs to it, so groups without fields
        // never appear; fields within a group keep definition order.
        for (SearchField field : definition.getFields()) {
            groupNodes.computeIfAbsent(
                    FieldGroup.of(field),
                    group -> new IndexTreeNode(
                            root,
                            group.getTitle(),
                            null,
                            NodeKind.GROUP))
                    .addFieldNode(field);
        }

        // Groups are attached only after every field is placed, so the root's children follow enum
        // order rather than field order.
        root.children.addAll(groupNodes.values());

        return root;
    }

    Object getSource() {
        return source;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }

    NodeKind getKind() {
        return kind;
    }

    List<IndexTreeNode> getChildren() {
        // Read-only view; children are added only by this class while the tree is built.
        return Collections.unmodifiableList(children);
    }

    /**
     * Returns the node's display text.
     */
    String getText() {
        // Nodes without a value show only the label; an attribute leaf with key numDimensions and
        // value 1536 shows the numDimensions label, then ": 1536".
        String displayKey = DocumentMessages.getLabel(key);
        return value == null ? displayKey : displayKey + ": " + value;
    }

    /**
     * Adds one field node with its non-empty attributes.
     */
    private void addFieldNode(SearchField field) {
        // The field node uses the path as its key, and the path also appears again as a "path"
        // leaf beneath it.
        IndexTreeNode fieldNode = new IndexTreeNode(
                this, field.getPath(), null, NodeKind.FIELD);
        children.add(fieldNode);

        fieldNode.addAttribute("type", field.getType());
        fieldNode.addAttribute("modality", field.getModality());
        fieldNode.addAttribute("path", field.getPath());
        fieldNode.addAttribute("model", field.getModel());
        fieldNode.addAttribute(
                "numDimensions", field.getNumDimensions());
        fieldNode.addAttribute(
                "similarity", field.getSimilarity());
        fieldNode.addAttribute(
                "quantization", field.getQuantization());
        fieldNode.addAttribute(
                "indexingMethod", field.getIndexingMethod());
        // The hnswOptions group is appended after all attribute leaves.
        fieldNode.addHnswNode(field.getHnswOptions());
    }

    private void addHnswNode(HnswOptions options) {
        if (options == null) {
            return;
        }
        // The group is added whenever options are present, even if both of its values are omitted
        // and it ends up with no children.
        IndexTreeNode node = new IndexTreeNode(
                this, "hnswOptions", null, NodeKind.GROUP);
        node.addAttribute("maxEdges", options.getMaxEdges());
        node.addAttribute(
                "numEdgeCandidates", options.getNumEdgeCandidates());
        children.add(node);
    }

    /**
     * Values are rendered with toString, so numbers and enums appear as their string forms and a
     * whitespace-only string counts as unset.
     */
    private void addAttribute(String key, Object value) {
        // Omit unset optional values instead of rendering empty leaves.
        if (value == null || value.toString().isBlank()) {
            return;
        }
        children.add(new IndexTreeNode(
                this, key, value.toString(), NodeKind.ATTRIBUTE));
    }
}
