/*
 * Turns a wrapped tree selection into a ConnectionOptions object whose boolean fields enable or
 * disable menu entries. There is one public entry point for each kind of node: collections, views,
 * info labels and procedures. Each entry point starts from a fresh ConnectionOptions and returns
 * it untouched on early-exit conditions: an empty selection, no matching nodes, no connection, or
 * an IndexNode in collection and procedure selections. Otherwise it gathers selection facts into a
 * state record that small apply helpers read to set groups of flags. The class has no fields, so
 * the helpers communicate only through the ConnectionOptions being filled; in the collection path
 * applyAnalysisFlags reads option19, written earlier by applyCollectionFlags.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.RevealTarget;
import app.utils.connman.MongoServerConnection;

/**
 * Computes {@link ConnectionOptions} state objects from a {@link Selection}.
 *
 * <p>Each build method analyses the selection once and sets the
 * {@code boolean} flags inside the returned {@link ConnectionOptions}.</p>
 */
public final class MenuStateBuilder {

    /**
     * Builds a state for collection nodes.
     *
     * @param selection the current selection
     * @return populated state object
     */
    public ConnectionOptions buildCollectionState(final Selection selection, final IndexCollection ac) {
        // The options object is created before any check, so every early return below hands back
        // the same object with no flag written.
        final var s = new ConnectionOptions();
        if (selection.isEmpty()) return s;

        // connectionOf takes the connection of the last ColorableItem, so in a mixed selection
        // only that item's server decides the version check behind option23.
        final var connection = connectionOf(selection);
        // hasSingleConnection looks at every ColorableItem in the selection, not only collections,
        // so a selected item from another connection makes is1db false.
        final boolean is1db = selection.hasSingleConnection();
        final boolean is1db1col = is1db && selection.hasSingleCollection();

        // Collect the selected collections
        final var entries = collectEntries(selection);
        if (entries == null) return s; // selection contains IndexNode → bail out

        final List<CollectionNode> pn = entries.collections();
        // onlyCollections is true only when the scan met nothing but CollectionNodes; for example,
        // [collection A, procedure P] gives pn = [A] and false.
        final boolean hasproc = entries.onlyCollections();

        // A selection with no CollectionNode, such as only procedures, leaves every flag at its
        // default.
        if (pn.isEmpty()) return s;

        // the flags below need the connection
        if (connection == null) return s;

        // rem and unflat negate the remote and flagged checks, evaluated over the collected
        // collection nodes only, not the whole selection.
        final boolean rem = !ConnectionSelectionChecks.anyRemoteConnection(pn);
        final boolean unflat = !ConnectionSelectionChecks.anyFlaggedConnection(pn);

        // Of these steps, only isSingleEditable reads the selection again, and it checks every
        // selected item, including non-collections.
        applyCollectionFlags(s,
                new CollectionSelectionState(is1db, is1db1col, hasproc, pn, rem, unflat, connection),
                selection);

        // Must run after applyCollectionFlags, because option13 reads option19, which
        // applyCollectionFlags sets from the number of selected collections.
        applyAnalysisFlags(s, hasproc, unflat, ac);

        return s;
    }

    /**
     * Collects the common stats shared by the tree-node build methods.
     */
    private static NodeSelectionState summarize(
            final Selection selection,
            final Class<? extends ColorableItem> filterType) {
        // single1db and singlecol cover the whole selection, while vichandler, nrem and unflat
        // cover only items of filterType; everything becomes false as soon as one item of another
        // type is selected.
        final boolean single1db   = selection.hasSingleConnection();
        final var     vichandler  = selection.filterByType(filterType);
        final boolean everything  = selection.allOfType(filterType);
        final boolean singlecol   = single1db && selection.hasSingleCollection();
        final boolean nrem        = !ConnectionSelectionChecks.anyRemoteConnection(vichandler);
        final boolean unflat      = !ConnectionSelectionChecks.anyFlaggedConnection(vichandler);
        return new NodeSelectionState(vichandler, everything,
                single1db, singlecol, nrem, unflat);
    }

    /**
     * Builds a state for view nodes.
     *
     * @param selection the current selection
     * @return populated state object
     */
    public ConnectionOptions buildDocumentState(final Selection selection) {
        final var s = new ConnectionOptions();
        if (selection.isEmpty()) return s;

        // Only ViewNode items feed the node list; other selected items still affect the connection
        // and collection checks and make allOfType false.
        final var st = summarize(selection,
                t3.utils.connlist.ViewNode.class);
        // When the summary reports empty, the fresh options object is returned with no flag set.
        if (st.isEmpty()) return s;

        // The four helpers write disjoint sets of flags, so their order does not change the
        // result.
        applyBasicFlags(s, st);
        applyTransferFlags(s, st, selection);
        applyExtraFlags(s, st);
        applyStatusFlags(s, st);

        return s;
    }

    private static void applyBasicFlags(final ConnectionOptions s, final NodeSelectionState st) {
        final var everything = st.singleNode();
        s.option03 = everything;
        s.option33 = everything;
        // The cast and get(0) are reached only after noneFlagged and singleNode are true, through
        // short-circuit evaluation; option34 also needs the view definition's viewOn to be
        // non-null.
        s.option34 = st.noneFlagged() && everything
                && ((t3.utils.connlist.ViewNode) st.nodes().get(0)).getViewDefinition()
                    .viewOn != null;
        // option35 and option04 copy option33, so they must be assigned after it.
        s.option35 = s.option33;
        s.option04 = s.option33;
        s.option38 = st.noneFlagged() && everything;
    }

    private static void applyTransferFlags(final ConnectionOptions s,
            final NodeSelectionState st, final Selection selection) {
        // option16 needs every selected item to be a ViewNode; option11 also needs a single
        // collection; option10 depends on the whole selection through isSingleEditable.
        s.option16 = st.noneRemote() && st.allOfType();
        s.option11 = st.noneRemote() && st.singleCollection() && st.allOfType();
        s.option10 = st.noneRemote() && isSingleEditable(selection); // EXPORT
    }

    private static void applyExtraFlags(final ConnectionOptions s, final NodeSelectionState st) {
        s.option23 = st.noneFlagged() && st.singleNode(); // ADD_VIEW
        // The chained assignment gives option17 and option40 the same value.
        s.option17 = s.option40 = st.noneFlagged() && st.singleConnection() && st.allOfType();
    }

    private static void applyStatusFlags(final ConnectionOptions s, final NodeSelectionState st) {
        final var everything = st.singleNode();
        s.option28 = everything;
        s.option01 = everything;
        s.option02 = everything;
        s.option30 = everything; // ANALYZESCHEMA
        s.option31 = everything;
        // option19 counts only the filtered ViewNodes; for example, two views plus one collection
        // give size 2 and true.
        s.option19 = st.nodes().size() > 1;
        s.option44 = st.allOfType() && st.singleConnection();
        s.option14 = everything;
    }

    /**
     * Builds a state for {@link t3.utils.connlist.InfoLabelItem} nodes.
     *
     * @param selection the current selection
     * @return populated state object
     */
    public ConnectionOptions buildEditState(
            final Selection selection, final IndexCollection ac) {
        final var s = new ConnectionOptions();
        if (selection.isEmpty()) return s;

        final var st = summarize(selection,
                t3.utils.connlist.InfoLabelItem.class);
        if (st.isEmpty()) return s;

        // As in buildDocumentState, the three helpers write disjoint flags, so their order is
        // free.
        applyEditBaseFlags(s, st);
        applyEditFlags(s, st, selection, ac);
        applyEditExtraFlags(s, st);

        return s;
    }

    private static void applyEditBaseFlags(final ConnectionOptions s, final NodeSelectionState st) {
        final var ps = st.singleNode();
        s.option03 = ps;
        s.option04 = ps;
        s.option37 = ps;
    }

    private static void applyEditFlags(final ConnectionOptions s,
            final NodeSelectionState st, final Selection selection,
            final IndexCollection ac) {
        s.option11 = st.noneRemote() && st.singleCollection() && st.allOfType();
        s.option16 = st.noneRemote() && st.allOfType();
        // Unlike the view path, option13 here depends on ac and needs ac.hasBuckets() to be true.
        s.option13 = st.noneFlagged() && st.singleNode() && ac.hasBuckets();
        s.option10 = st.noneRemote() && isSingleEditable(selection); // EXPORT
    }

    private static void applyEditExtraFlags(final ConnectionOptions s, final NodeSelectionState st) {
        final var ps = st.singleNode();
        s.option17 = s.option40 = st.noneFlagged() && st.singleConnection() && st.allOfType();
        s.option02 = ps;
        s.option19 = st.nodes().size() > 1;
        s.option14 = ps;
    }

    /**
     * Builds a state for procedure nodes.
     *
     * @param selection the current selection
     * @return populated state object
     */
    public ConnectionOptions buildImportState(final Selection selection) {
        final var s = new ConnectionOptions();
        if (selection.isEmpty()) return s;

        // Guard: IndexNode doesn't belong here – whole set rejected
        if (!selection.filterByType(t3.utils.connlist.IndexNode.class).isEmpty()) return s;

        // As in the collection path, the connection is that of the last ColorableItem.
        final var connection = connectionOf(selection);
        final var is1db = selection.hasSingleConnection();
        final var is1db1proc = is1db && selection.hasSingleCollection();

        final var pn = selection.filterByType(ProcedureNode.class);
        // singleNodeType is false if anything besides ProcedureNodes is selected.
        final var singleNodeType = selection.allOfType(ProcedureNode.class);

        // Either early return leaves every flag at its default.
        if (pn.isEmpty()) return s;
        if (connection == null) return s;

        // allMatch would be true on an empty list, but pn is non-empty here, so is1task is true
        // only when every selected procedure is copyable.
        final boolean is1task = pn.stream().allMatch(ProcedureNode::isCopyable);
        final boolean rem = !ConnectionSelectionChecks.anyRemoteConnection(pn);
        final boolean unflat = !ConnectionSelectionChecks.anyFlaggedConnection(pn);

        final var st = new ProcedureSelectionState(is1db, is1db1proc,
                singleNodeType, pn, rem, unflat, connection, is1task);

        // The three helpers write disjoint flags, so the order of these calls does not matter.
        applyImportFlags(s, st);
        applyImportMenuFlags(s, st, selection);
        applyExtraImportFlags(s, st);

        return s;
    }

    private static void applyImportFlags(final ConnectionOptions s, final ProcedureSelectionState st) {
        final boolean notremote = st.singleProcedure();
        s.option03 = notremote;
        s.option33 = notremote;
        s.option21 = st.noneFlagged() && notremote; // ADD_INDEX
        s.option04 = notremote;
        s.option35 = s.option33;
        s.option36 = s.option33;
        s.option43 = s.option33;
    }

    private static void applyImportMenuFlags(final ConnectionOptions s,
            final ProcedureSelectionState st, final Selection selection) {
        final boolean lostconn = st.noneFlagged() && st.singleProcedure();
        s.option11 = st.noneRemote() && st.singleCollection() && st.onlyProcedures() && st.allCopyable();
        s.option16 = st.noneRemote() && st.onlyProcedures();
        s.option10 = st.noneRemote() && isSingleEditable(selection); // EXPORT
        s.option09 = lostconn;
        // option23 also requires the server of connection to be at least version 3.3.
        s.option23 = lostconn && st.connection()
                .isAtLeast(t3.utils.connman.version.ServerVersion.of(3, 3)); // ADD_VIEW
    }

    private static void applyExtraImportFlags(final ConnectionOptions s, final ProcedureSelectionState st) {
        final boolean notremote = st.singleProcedure();
        s.option28 = notremote;
        s.option01 = notremote;
        // option29 has no single-node condition, so any number of procedures on one connection
        // enables it.
        s.option29 = st.singleConnection() && st.onlyProcedures(); // COMPARE
        s.option30 = notremote; // ANALYZESCHEMA
        s.option07 = notremote;
        s.option28 = notremote;
        s.option02 = notremote;
        // option19 counts only selected procedures, so one procedure plus other items still gives
        // false.
        s.option19 = st.procedures().size() > 1;
    }

    // ---------------------------------------------------------------
    //  Private helpers
    // ---------------------------------------------------------------

    /**
     * Test whether the selection consists of items on one connection that can be edited (no index nodes).
     *
     * @param selection the current selection
     * @return true if the selection contains only editable items of one connection
     */
    private static boolean isSingleEditable(final Selection selection) {
        // An empty selection counts as not editable.
        if (selection.isEmpty()) return false;
        MongoServerConnection conn = null;
        // Example: two collections on the same connection give true; a collection from another
        // connection, an IndexNode, a read-only RevealTarget or a non-ColorableItem makes the loop
        // return false at that item.
        for (final var x : selection.items()) {
            if (x instanceof final ColorableItem ci) {
                // The first ColorableItem fixes the reference connection; later items are compared
                // by identity, not by equals.
                if (conn == null) conn = ci.getConnection();
                if (conn != ci.getConnection()) return false;
                if (ci instanceof IndexNode) return false;
                // Any read-only RevealTarget makes the selection not editable; later items are
                // still checked.
                if (ci instanceof RevealTarget && ((RevealTarget) ci).isReadOnly()) return false;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the MongoServerConnection of the last item in the selection that
     * implements {@link ColorableItem}.
     */
    private static MongoServerConnection connectionOf(final Selection selection) {
        // Every ColorableItem overwrites conn, so the last one wins; null comes back when none is
        // selected.
        MongoServerConnection conn = null;
        for (final var x : selection.items()) {
            if (x instanceof ColorableItem) {
                conn = ((ColorableItem) x).getConnection();
            }
        }
        return conn;
    }

    /**
     * Collects the CollectionNode entries from the selection.
     *
     * @return the entries, or {@code null} when the selection contains IndexNodes (guard)
     */
    private static CollectionEntries collectEntries(final Selection selection) {
        final List<CollectionNode> pn = new ArrayList<>();
        // hasproc starts true and is cleared by any ProcedureNode or any other item that is not a
        // CollectionNode.
        boolean hasproc = true;
        for (final var x : selection.items()) {
            // ProcedureNode is tested before CollectionNode, so an item matching the first test is
            // never added to pn.
            if (x instanceof ProcedureNode) {
                hasproc = false;
            } else if (x instanceof final CollectionNode docs) {
                pn.add(docs);
            } else if (x instanceof IndexNode) {
                // An IndexNode discards the whole scan, even after collections have already been
                // gathered.
                return null;
            } else {
                hasproc = false;
            }
        }
        return new CollectionEntries(pn, hasproc);
    }

    /**
     * Applies the open, copy, export and import flags of a collection selection.
     */
    private static void applyCollectionFlags(final ConnectionOptions s,
            final CollectionSelectionState cfg, final Selection selection) {
        // Example: one collection on one connection with nothing else selected sets both flags
        // true; two collections or an extra procedure set both false.
        s.option03 = s.option33 = cfg.singleConnection() && cfg.onlyCollections()
                && cfg.collections().size() == 1;
        s.option04 = s.option33;
        s.option35 = s.option33;
        s.option36 = s.option33;
        s.option43 = s.option33;
        s.option38 = cfg.noneFlagged() && s.option33;
        s.option39 = cfg.noneFlagged() && s.option33;
        // get(0) is evaluated only when option33 is true, which needs exactly one collection.
        s.option37 = s.option33
                && cfg.collections().get(0).isWritable();

        // These locals alias the cfg accessors under other names: notremote holds singleConnection
        // and unflat holds singleCollection.
        final boolean notremote = cfg.singleConnection();
        final boolean unflat = cfg.singleCollection();
        final boolean nproc = cfg.onlyCollections();
        final var pn = cfg.collections();
        final boolean rem = cfg.noneRemote();
        final boolean lostconn = cfg.noneFlagged();
        s.option11 = rem && unflat && nproc;
        s.option16 = rem && nproc;
        s.option10 = rem && isSingleEditable(selection); // EXPORT
        s.option09 = lostconn && notremote && nproc
                && pn.size() == 1;

        // applyActionFlags reads only cfg and writes flags not set elsewhere here, so its position
        // among these calls does not matter.
        applyActionFlags(s, cfg);

        applyListFlags(s, notremote, nproc, pn);

        // option19 counts collections only and is read later by applyAnalysisFlags.
        s.option19 = pn.size() > 1;
        s.option44 = nproc && notremote;
        s.option14 = nproc && pn.size() == 1;
    }

    /**
     * Sets flags related to actions (add index, add view, etc.).
     */
    private static void applyActionFlags(final ConnectionOptions s, final CollectionSelectionState cfg) {
        final boolean nproc = cfg.onlyCollections();
        final var pn = cfg.collections();
        final boolean lostconn = cfg.noneFlagged();
        final var mc = cfg.connection();

        s.option17 = s.option40 = lostconn && cfg.singleConnection()
                && nproc;
        s.option21 = lostconn && cfg.singleConnection() && nproc
                && pn.size() == 1; // ADD_INDEX
        // get(0) is reached only when option21 is true, which requires pn to have exactly one
        // element.
        s.option22 = s.option21
                && pn.get(0).isDroppable();
        // option23 adds a check that the server of the connection taken by connectionOf is at
        // least version 3.3.
        s.option23 = s.option21
                && mc.isAtLeast(t3.utils.connman.version.ServerVersion.of(3, 3)); // ADD_VIEW
    }

    /**
     * Sets flags related to lists (analyze, statistics, compare, etc.).
     */
    private static void applyListFlags(final ConnectionOptions s,
            final boolean notremote, final boolean nproc,
            final List<CollectionNode> pn) {
        // Example: notremote and nproc true with one collection give true; a second collection
        // turns every flag set from is1db1colproc off, while option29 stays on.
        final boolean is1db1colproc = notremote && nproc && pn.size() == 1;
        s.option28 = is1db1colproc;
        s.option27 = s.option01 = s.option02 = is1db1colproc;
        s.option29 = notremote && nproc; // COMPARE
        s.option30 = is1db1colproc; // ANALYZESCHEMA
        s.option31 = is1db1colproc;
        s.option07 = is1db1colproc;
        s.option28 = is1db1colproc;
        s.option02 = is1db1colproc;
    }

    /**
     * Applies index-analysis and misc flags.
     */
    private static void applyAnalysisFlags(final ConnectionOptions s,
                                           final boolean hasproc, final boolean unflat,
                                           final IndexCollection ac) {
        // True only when ac holds collections or views and no databases, system collections, indexes
        // or buckets.
        final boolean hasindexratio = !ac.hasDatabases()
                && !ac.hasSystemCollections()
                && !ac.hasIndexes()
                && !ac.hasBuckets()
                && (ac.hasCollections() || ac.hasViews());
        // Example: a single unflagged collection with ac holding only collections gives true;
        // selecting two collections sets option19 and turns it off.
        s.option13 = unflat
                && !s.option19 // single selection only
                && hasproc
                && hasindexratio;
    }
}
