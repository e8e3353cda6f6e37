package app.eldanex.gui;

import java.util.List;

import t3.utils.access.model.AccessType;
import t3.utils.connlist.ConnectionGroup2;
import t3.utils.tree.FunctionNode;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.tree.folders.ConnectionGroupNode;
import t3.utils.tree.folders.DatabasesNode;
import t3.utils.tree.folders.FunctionsNode;

/**
 * Computes {@link ConnectionOptions} flags for each node type from the current
 * tree selection. Each node type has its own method.
 */
public final class PrivilegeFlags {

    // ── per-node-type flag methods ─────────────────────────────────────────────

    /**
     * Returns flags for a selection of {@link FunctionsNode} folders.
     */
    public ConnectionOptions flagsForDatabase(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        // All four flags depend only on whether the selection holds nothing but FunctionsNode
        // folders.
        boolean ok = selection.isOnly(FunctionsNode.class);
        p.addEnabled      = ok;
        p.addFunctionEnabled     = ok;
        p.pasteEnabled = ok;
        p.openEnabled = ok;
        return p;
    }

    /**
     * Returns flags for a selection of {@link FunctionNode} items.
     */
    public ConnectionOptions flagsForCollection(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        SelectionCounts counts =
                countsFor(selection, FunctionNode.class);
        // Every flag stays at the ConnectionOptions default when nothing of this type is selected.
        if (counts.isEmpty()) return p;          // skip all computation for empty selection

        boolean sameParent = counts.hasSameParent();
        boolean single     = selection.isSingle();
        boolean readOnly   = counts.isReadOnly();

        p.protectedSelected       = counts.hasProtected();
        p.deleteEnabled    = sameParent;
        // Copying and opening need a read-only selection whose items share one parent.
        p.copyEnabled    = readOnly && sameParent;
        p.editEnabled = single && sameParent;
        p.openEnabled = readOnly && sameParent;
        return p;
    }

    /**
     * Returns flags for a selection of {@link ConnectionGroupNode} folders.
     */
    public ConnectionOptions flagsForView(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        // Same pattern as the other folder methods, here for ConnectionGroupNode folders only.
        boolean ok = selection.isOnly(ConnectionGroupNode.class);
        p.addEnabled               = ok;
        p.addConnectionGroupEnabled            = ok;
        p.pasteEnabled       = ok;
        p.openEnabled = ok;
        return p;
    }

    /**
     * Returns flags for a selection of {@link ConnectionGroup2} items.
     */
    public ConnectionOptions flagsForIndex(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        SelectionCounts counts = countsFor(selection,
                ConnectionGroup2.class);
        if (counts.isEmpty()) return p;

        boolean sameParent = counts.hasSameParent();
        boolean single     = selection.isSingle();

        // Flagged before deleteEnabled is computed, which reads it.
        p.protectedSelected            = counts.hasProtected();
        p.addConnectionGroupEnabled = single && sameParent;
        // A protected item in the selection blocks deleting all of it.
        p.deleteEnabled         = !p.protectedSelected && sameParent;
        p.editEnabled      = single && sameParent;
        p.openEnabled       = counts.isReadOnly() && sameParent;
        return p;
    }

    /**
     * Returns flags for a selection of {@link DatabasesNode} folders.
     */
    public ConnectionOptions flagsForStream(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        // All flags depend only on whether the selection holds nothing but DatabasesNode folders.
        boolean ok = selection.isOnly(DatabasesNode.class);
        p.addEnabled     = ok;
        p.addDatabaseEnabled     = ok;
        p.pasteEnabled = ok;
        p.openEnabled  = ok;
        return p;
    }

    /**
     * Returns flags for a selection of {@link NodeLabelItem} items; editing is not offered
     * when a built-in entry is selected.
     */
    public ConnectionOptions flagsForDocument(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        SelectionCounts counts = countsFor(selection, NodeLabelItem.class);
        if (counts.isEmpty()) return p;

        boolean sameParent = counts.hasSameParent();
        boolean single     = selection.isSingle();
        // Despite its name, this is true when items share a parent and none are built-in; editing
        // needs it.
        boolean hasBuiltin = sameParent && !hasBuiltinEntry(counts.getItems());

        p.protectedSelected      = counts.hasProtected();
        p.addDatabaseEnabled = single && sameParent;
        p.deleteEnabled    = !p.protectedSelected && sameParent;
        // Editing needs one item, a shared parent and no built-in entry.
        p.editEnabled = single && hasBuiltin;
        p.openEnabled = counts.isReadOnly() && sameParent;
        return p;
    }

    // ── selection-stats helpers ──────────────────────────────────────────────

    /**
     * Computes and packages the selection counts for a given node class.
     */
    private static SelectionCounts countsFor(Selection selection,
                                              Class       cls) {
        // Items and their parents are collected separately for the same node class.
        return new SelectionCounts(selection.itemsOf(cls), selection.parentsOf(cls));
    }

    /**
     * Returns {@code true} if at least one entry in the list has the {@link AccessType#BUILTIN} access type.
     */
    private static boolean hasBuiltinEntry(List entries) {
        // Every entry is cast to NodeLabelItem, so the list must hold only that type.
        return entries.stream().anyMatch(c -> ((NodeLabelItem) c).getDefinition().getAccessType() == AccessType.BUILTIN);
    }
}
