/*
 * Walks a document attribute tree breadth-first and produces one SchemaField per distinct dotted
 * path. The type of each field is the highest-weighted type that SqlColumnMapping reports for its
 * node. A FieldWalker carries the shared state: the queue of pending nodes, the seen-path set,
 * per-node visit counts and the output list. processNext takes a node from the head of the queue,
 * records it and appends its children at the tail. Array items whose represented node has been
 * seen too often are skipped together with their subtree.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.model.SchemaField;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.export.SqlColumnMapping;

final class SchemaFieldExtractor {

    /**
     * An array item is dropped, children included, once its represented node has already been
     * counted this many times.
     */
    static final int MAX_REPEATED_KEY = 10;

    private static final int MAX_FIELDS = 50_000;

    private SchemaFieldExtractor() {
    }

    static List<SchemaField> extract(DocumentAttribute rootAttr) {
        // A null root yields a new empty list rather than an error.
        if (rootAttr == null) return new ArrayList<>();
        try {
            return collectFields(rootAttr);
        } catch (Exception e) {
            Logger.error(e, "SchemaFieldExtractor: extraction failed; returning empty field list");
            return new ArrayList<>();
        }
    }

    private static List<SchemaField> collectFields(DocumentAttribute rootAttr) {
        FieldWalker walker = new FieldWalker(rootAttr.getChildren());
        while (walker.hasNextField()) {
            processNext(walker);
        }
        return walker.fields;
    }

    private static void processNext(FieldWalker w) {
        DocumentNode node = w.pendingNames.pop();
        if (node == null) return;
        // The limit is checked before recording or enqueueing, so the whole subtree of an
        // exhausted item is never visited.
        if (isExhausted(node, w.fieldsByPath)) return;

        addField(node, w);
        enqueueChildren(node, w.pendingNames);
    }

    private static boolean isExhausted(DocumentNode node, Map<String, Integer> fieldsByPath) {
        // Only array items are counted; other nodes never reach the limit.
        return node.isArrayItem() && exceedsLimit(node, fieldsByPath);
    }

    private static void addField(DocumentNode node, FieldWalker w) {
        String path = fieldPath(node);
        if (path.isEmpty()) return;
        // Paths omit array items, so fields of sibling items share one path, such as
        // customer.name. Only the first node reaching that path supplies the type.
        if (!w.seenKeys.add(path)) return;

        Entry<FieldType, Double> topType = weightedType(node);
        if (topType != null) {
            // A node with no weighted type adds no field, but its path stays in seenKeys, so later
            // nodes with the same path are not added either.
            w.fields.add(new SchemaField(path, topType.getKey().toString()));
        }
    }

    private static void enqueueChildren(DocumentNode node, Deque<DocumentNode> pendingNames) {
        if (node.hasChildren()) pendingNames.addAll(node.getChildren());
    }

    // Counts visits per represented node and stops once the same one repeats too often.
    private static boolean exceedsLimit(DocumentNode node, Map<String, Integer> fieldsByPath) {
        // The linked node, or else the parent, identifies an item. Items of one array share a
        // parent, so counts 0 to 9 are recorded and the eleventh item onward is skipped.
        DocumentNode represents = node.getLinkedNode() != null ? node.getLinkedNode() : node.getParent();
        if (represents == null) return false;
        String fqn = represents.getPath();
        int count = fieldsByPath.getOrDefault(fqn, 0);
        if (count >= MAX_REPEATED_KEY) return true;

        fieldsByPath.put(fqn, count + 1);
        return false;
    }

    private static String fieldPath(DocumentNode node) {
        List<DocumentNode> ancestors = node.getPathNodes();
        // Without ancestors the node's own path is used, or an empty string, which addField then
        // skips.
        if (ancestors == null || ancestors.isEmpty()) {
            return nameOrEmpty(node);
        }
        return joinPath(ancestors);
    }

    private static String nameOrEmpty(DocumentNode node) {
        String name = node.getPath();
        return name != null ? name : "";
    }

    private static String joinPath(List<DocumentNode> ancestors) {
        StringBuilder path = new StringBuilder();
        for (DocumentNode ancestor : ancestors) {
            appendSegment(path, ancestor);
        }
        return path.toString();
    }

    private static void appendSegment(StringBuilder path, DocumentNode ancestor) {
        // Array items and unnamed ancestors add no segment: ancestors customer, an array item and
        // name join to customer.name.
        if (ancestor == null || ancestor.isArrayItem()) return;
        String name = ancestor.getName();
        if (name == null || name.isEmpty()) return;

        if (path.length() > 0) path.append('.');
        path.append(name);
    }

    private static Entry<FieldType, Double> weightedType(DocumentNode node) {
        try {
            Entry<FieldType, Double> best = null;
            for (Entry<FieldType, Double> entry : SqlColumnMapping.getWeightedTypes(node)) {
                // Strictly greater means a tie keeps the entry listed first.
                if (best == null || entry.getValue() > best.getValue()) {
                    best = entry;
                }
            }
            return best;
        } catch (Exception e) {
            // A failed type lookup is logged and the node yields no field.
            Logger.warn(e, "SchemaFieldExtractor: failed to derive type for field {0}", node.getPath());
            return null;
        }
    }
}
