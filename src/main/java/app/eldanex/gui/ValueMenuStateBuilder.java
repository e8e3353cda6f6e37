/*
 * Turns a selection of database nodes into a ConnectionOptions object of menu enable flags.
 * buildValueState scans the selection once and rejects it on any IndexNode. It collects the
 * DatabaseNodes into a DatabaseSelection, packs the derived facts into a DatabaseSelectionState,
 * and hands that state to apply helpers before setting the remaining flags directly. The scan also
 * writes option32 on the options object, so the scan and the flag-setting share that object as
 * their only state.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.RevealTarget;
import app.utils.connman.MongoServerConnection;

/**
 * Computes {@link ConnectionOptions} state objects from a {@link Selection}
 * of database nodes.
 */
public final class ValueMenuStateBuilder {

    /**
     * Builds a state for database nodes.
     *
     * @param selection the current selection
     * @return populated state object
     */
    public ConnectionOptions buildValueState(final Selection selection, final IndexCollection ac) {
        final var s = new ConnectionOptions();
        if (selection.isEmpty()) return s;

        // connectionOf takes the connection of the last ColorableItem in the selection.
        final var connection = connectionOf(selection);
        final boolean is1db = selection.hasSingleConnection();

        // Collect the databases from the selection
        final var entries = collectValueEntries(selection, s);
        // A read-only DatabaseNode met before the IndexNode has already set option32 on s when
        // null is returned.
        if (entries == null) return s; // selection contains index nodes

        final List<DatabaseNode> pn = entries.databases();
        // onlyDatabases is false as soon as any non-database item is selected.
        final boolean hasindex = entries.onlyDatabases();

        if (pn.isEmpty()) return s;

        final int rnm = !connection.isSharded()
                && !connection.isReplicaSet() ? 0 : 1;
        // Here unflat negates the remote check and mrem negates the flagged check, the reverse
        // pairing of the names in MenuStateBuilder.
        final boolean unflat = !ConnectionSelectionChecks.anyRemoteConnection(pn);
        final boolean mrem = !ConnectionSelectionChecks.anyFlaggedConnection(pn);

        // Example: one DatabaseNode alone on one connection gives true; two databases, or a
        // database plus a collection, give false.
        final boolean is1db1i = is1db && hasindex && pn.size() == 1;
        s.option03 = s.option04 = s.option43 = is1db1i;

        final var st = new DatabaseSelectionState(is1db1i, hasindex, is1db,
                unflat, mrem, connection);

        // The helpers and the direct assignments below write disjoint flags, so no flag is written
        // twice and their order does not matter.
        applyValueBasicFlags(s, st);
        applyValueAnalysisFlags(s, st, ac);

        // option10: EXPORT
        s.option10 = unflat && isSingleEditable(selection);

        applyValueActionFlags(s, st);

        s.option26 = is1db1i;
        s.option27 = is1db1i;
        s.option28 = is1db1i;
        s.option01 = is1db1i;
        s.option02 = is1db1i;
        s.option29 = is1db1i; // COMPARE
        s.option06 = is1db1i;

        // option19: more than one item is selected
        s.option19 = pn.size() > 1;

        // option14 has no connection check, so a lone database with nothing else selected is
        // enough.
        s.option14 = hasindex && pn.size() == 1;

        return s;
    }

    /**
     * Collects the database entries from the selection.
     *
     * @return a DatabaseSelection, or {@code null} when the selection contains index nodes
     */
    private static DatabaseSelection collectValueEntries(final Selection selection,
            final ConnectionOptions s) {
        final List<DatabaseNode> pn = new ArrayList<>();
        boolean hasindex = true;
        for (final var x : selection.items()) {
            if (x instanceof final DatabaseNode docs) {
                pn.add(docs);
                // Any read-only database sets option32, and nothing later in the build clears it.
                if (docs.isReadOnly()) s.option32 = true;
            } else if (x instanceof IndexNode) {
                return null; // guard clause: index nodes reject the whole selection
            } else {
                hasindex = false;
            }
        }
        return new DatabaseSelection(pn, hasindex);
    }

    /**
     * Sets the copy flags.
     */
    private static void applyValueBasicFlags(final ConnectionOptions s, final DatabaseSelectionState st) {
        final boolean apply1docs = st.singleDatabase();
        final boolean hasindex = st.onlyDatabases();
        final boolean prem = st.noneRemote();
        // Example: one database with st.noneRemote() true enables option11, while option12 and
        // option16 allow several databases as long as nothing else is selected.
        s.option11 = prem && apply1docs;
        s.option12 = prem && hasindex;
        s.option16 = prem && hasindex;
    }

    /**
     * Sets the index-analysis flag.
     */
    private static void applyValueAnalysisFlags(final ConnectionOptions s,
            final DatabaseSelectionState st, final IndexCollection ac) {
        final boolean lostconn = st.noneFlagged();
        final boolean apply1docs = st.singleDatabase();
        // All five conditions must hold: unflagged, a single database, and ac non-empty with no
        // indexes and not read-only.
        s.option13 = lostconn
                && apply1docs
                && !ac.isEmpty()
                && ac.indexes.isEmpty()
                && !ac.readOnly;
    }

    /**
     * Sets the remaining menu flags from the configuration.
     */
    private static void applyValueActionFlags(final ConnectionOptions s, final DatabaseSelectionState st) {
        final boolean lostconn = st.noneFlagged();
        final boolean prem = st.singleConnection();
        final boolean hasindex = st.onlyDatabases();
        final var mc = st.connection();
        // siput gates most action flags: option09, option20, option24, option25 and option41 equal
        // it, and option23 also needs a server of at least version 3.3.
        final boolean siput = lostconn && st.singleDatabase();
        s.option09 = siput;
        s.option17 = lostconn && prem && hasindex;
        s.option20 = siput;
        s.option23 = siput
                && mc.isAtLeast(t3.utils.connman.version.ServerVersion.of(3, 3)); // ADD_VIEW
        s.option24 = siput;
        s.option25 = siput;
        s.option41 = siput;
    }

    // ---------------------------------------------------------------
    //  Private helpers
    // ---------------------------------------------------------------

    private static boolean isSingleEditable(final Selection selection) {
        if (selection.isEmpty()) return false;
        MongoServerConnection conn = null;
        for (final var x : selection.items()) {
            if (x instanceof final ColorableItem ci) {
                if (conn == null) conn = ci.getConnection();
                if (conn != ci.getConnection()) return false;
                if (ci instanceof IndexNode) return false;
                // The first RevealTarget decides the result: the method returns the negation of
                // its isReadOnly, and later items are not checked.
                if (ci instanceof RevealTarget) return !((RevealTarget) ci).isReadOnly();
            } else {
                return false;
            }
        }
        return true;
    }

    private static MongoServerConnection connectionOf(final Selection selection) {
        // The last ColorableItem wins; null results when none is selected.
        MongoServerConnection conn = null;
        for (final var x : selection.items()) {
            if (x instanceof ColorableItem) {
                conn = ((ColorableItem) x).getConnection();
            }
        }
        return conn;
    }
}
