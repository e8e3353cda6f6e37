package pii.page;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.query.remembered.RememberedMerger;
import app.query.remembered.RememberedNode;
import app.query.remembered.ScanOptions;

/** Builds and reseeds the verdict tree used for cross-page memory. */
final class VerdictTrees {
    private VerdictTrees() {
    }

    /** A leaf when the path has a verdict, else a branch of the non-empty child trees. */
    static RememberedNode buildTree(ScanPath path, ScanOptions options) {
        PathVerdict verdict = path.getFlag();
        // A path with a verdict becomes a leaf, and its subtree is not kept.
        if (verdict.hasVerdict()) {
            return RememberedNode.leaf(verdict.verdict());
        }
        Map<String, RememberedNode> children = new HashMap<>();
        for (Map.Entry<String, ScanPath> child : path.getChildren().entrySet()) {
            RememberedNode node = buildTree(child.getValue(), options);
            // Empty subtrees are dropped, so a branch never holds empty children.
            if (!node.isEmpty()) {
                children.put(child.getKey(), node);
            }
        }
        return children.isEmpty()
                ? RememberedNode.EMPTY
                : collapseMap(children, options);
    }

    /** Above the child limit, merges all children into one wildcard child. */
    private static RememberedNode collapseMap(Map<String, RememberedNode> children, ScanOptions o) {
        // With maxChildren 2 and three children, the children are merged into one wildcard and
        // their keys are lost.
        if (children.size() <= o.getMaxChildren()) {
            return RememberedNode.branch(children, null);
        }
        RememberedNode wildcard = null;
        for (RememberedNode child : children.values()) {
            // The first child seeds the merge, so a single child is kept unchanged.
            wildcard = wildcard == null ? child : RememberedMerger.merge(wildcard, child, o);
        }
        return RememberedNode.branch(Map.of(), wildcard);
    }

    /** Merges remembered categories into the matching paths; returns how many were stamped. */
    static int applyTree(ScanPath path, RememberedNode node) {
        // A category stamps this path and stops the descent. It counts as one path.
        if (node.getCategory() != null) {
            path.getFlag().mergeVerdict(node.getCategory());
            return 1;
        }
        int count = 0;
        // When a wildcard is present, named children in the node are not consulted.
        if (node.getWildcardChild() != null) { // A wildcard applies to every child.
            for (ScanPath child : path.getChildren().values()) {
                count += applyTree(child, node.getWildcardChild());
            }
            return count;
        }
        for (Map.Entry<String, RememberedNode> entry : ((Map<String, RememberedNode>) node.getChildren()).entrySet()) {
            ScanPath child = path.findChild(entry.getKey());
            // Remembered keys that are missing from this page are skipped and add nothing to the
            // count.
            count += child == null ? 0 : applyTree(child, entry.getValue());
        }
        return count;
    }
}
