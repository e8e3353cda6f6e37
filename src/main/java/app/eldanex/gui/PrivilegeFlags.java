package app.eldanex.gui;

import java.util.List;

import t3.utils.access.RoleType;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.FunctionsNode;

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
        boolean ok = selection.allOfType(FunctionsNode.class);
        p.canAdd      = ok;
        p.canManageFunctions     = ok;
        p.canRefresh = ok;
        p.hasViewItems = ok;
        return p;
    }

    /**
     * Returns flags for a selection of {@link ProcedureNode} items.
     */
    public ConnectionOptions flagsForCollection(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        SelectionCounts counts =
                countsFor(selection, ProcedureNode.class);
        // Every flag stays at the ConnectionOptions default when nothing of this type is selected.
        if (counts.isEmpty()) return p;          // skip all computation for empty selection

        boolean sameParent = counts.hasSameParent();
        boolean single     = selection.size() == 1;
        boolean readOnly   = counts.isReadOnly();

        p.protectedSelected       = counts.hasProtected();
        p.canRemove    = !p.protectedSelected && sameParent;
        // Copying and opening need a read-only selection whose items share one parent.
        p.canRename    = readOnly && sameParent;
        p.canEdit = single && sameParent;
        p.hasViewItems = readOnly && sameParent;
        return p;
    }

    /**
     * Returns flags for a selection of {@link UsersNode} folders.
     */
    public ConnectionOptions flagsForView(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        // Same pattern as the other folder methods, here for UsersNode folders only.
        boolean ok = selection.allOfType(UsersNode.class);
        p.canAdd               = ok;
        p.canShowUsers            = ok;
        p.canRefresh       = ok;
        p.hasViewItems = ok;
        return p;
    }

    /**
     * Returns flags for a selection of {@link UserNode} items.
     */
    public ConnectionOptions flagsForIndex(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        SelectionCounts counts = countsFor(selection,
                UserNode.class);
        if (counts.isEmpty()) return p;

        boolean sameParent = counts.hasSameParent();
        boolean single     = selection.size() == 1;

        // Flagged before deleteEnabled is computed, which reads it.
        p.protectedSelected            = counts.hasProtected();
        p.canShowUsers = single && sameParent;
        // A protected item in the selection blocks deleting all of it.
        p.canRemove         = !p.protectedSelected && sameParent;
        p.canEdit      = single && sameParent;
        p.hasViewItems       = counts.isReadOnly() && sameParent;
        return p;
    }

    /**
     * Returns flags for a selection of {@link RolesNode} folders.
     */
    public ConnectionOptions flagsForStream(Selection selection) {
        ConnectionOptions p = new ConnectionOptions();
        // All flags depend only on whether the selection holds nothing but RolesNode folders.
        boolean ok = selection.allOfType(RolesNode.class);
        p.canAdd     = ok;
        p.canShowRoles     = ok;
        p.canRefresh = ok;
        p.hasViewItems  = ok;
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
        boolean single     = selection.size() == 1;
        // Despite its name, this is true when items share a parent and none are built-in; editing
        // needs it.
        boolean hasBuiltin = sameParent && !hasBuiltinEntry(counts.getItems());

        p.protectedSelected      = counts.hasProtected();
        p.canShowRoles = single && sameParent;
        p.canRemove    = !p.protectedSelected && sameParent;
        // Editing needs one item, a shared parent and no built-in entry.
        p.canEdit = single && hasBuiltin;
        p.hasViewItems = counts.isReadOnly() && sameParent;
        return p;
    }

    // ── selection-stats helpers ──────────────────────────────────────────────

    /**
     * Computes and packages the selection counts for a given node class.
     */
    private static SelectionCounts countsFor(Selection selection,
                                              Class       cls) {
        // Items and their parents are collected separately for the same node class.
        return new SelectionCounts(selection.filterByType(cls), selection.parentsOf(cls));
    }

    /**
     * Returns {@code true} if at least one entry in the list has the {@link RoleType#BUILTIN} type.
     */
    private static boolean hasBuiltinEntry(List entries) {
        // Every entry is cast to NodeLabelItem, so the list must hold only that type.
        return entries.stream().anyMatch(c -> ((NodeLabelItem) c).getDefinition().getType() == RoleType.BUILTIN);
    }
}
