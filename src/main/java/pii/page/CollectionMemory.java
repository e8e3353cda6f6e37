package pii.page;

import java.util.Objects;

import org.pmw.tinylog.Logger;

import app.masking.QueryRequest;
import app.query.remembered.RememberedFields;
import app.query.remembered.RememberedFieldsRegistry;
import app.query.remembered.RememberedSnapshot;

/** Memory of the exact collection/view being scanned. */
final class CollectionMemory implements PageMemory {
    private final RememberedFields state;

    CollectionMemory(RememberedFields state) {
        this.state = Objects.requireNonNull(state, "fields");
    }

    /** Uses the registry's fields for the query, or the default memory when there are none. */
    static PageMemory create(QueryRequest query, RememberedFieldsRegistry registry) {
        // When the registry has no fields for this query, the result is the shared DEFAULT memory.
        return registry.fieldsForRequest(query)
                .<PageMemory>map(CollectionMemory::new)
                .orElse(DEFAULT);
    }

    /** True once the remembered fields cover everything. */
    @Override
    public boolean hidesEverything() {
        return state.getSnapshot().isEverything();
    }

    /**
     * Merges the page's verdicts into memory, then seeds the remembered verdicts back into the
     * page. Returns true when everything is hidden.
     */
    @Override
    public boolean remembers(ScanPage page) {
        // This page's verdicts are merged first, so they count toward isEverything and toward the
        // tree seeded below.
        state.remember(VerdictTrees.buildTree(page.getRoot(), state.getPolicy()));
        RememberedSnapshot snapshot = state.getSnapshot();
        // Once everything is hidden, per-path seeding is skipped.
        if (snapshot.isEverything()) {
            Logger.debug("PII page memory: hidesEverything=true");
            return true;
        }
        // Paths in this page pick up categories remembered from earlier pages. Remembered keys
        // that are absent from this page are ignored.
        int seeded = VerdictTrees.applyTree(page.getRoot(), snapshot.getTree());
        Logger.debug("PII page memory: rememberedNodes={}, seededPaths={}",
                snapshot.getTree().size(), seeded);
        return false;
    }

    @Override
    public String toString() {
        return "CollectionMemory";
    }
}
