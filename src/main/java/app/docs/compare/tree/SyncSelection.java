package app.docs.compare.tree;

import java.util.List;

import t3.utils.sync.SyncPair;

/**
 * The selected differences of a comparison sorted for one synchronisation: pairs to overwrite,
 * documents to remove from the written side, and documents to copy to it (as _id values).
 */
public record SyncSelection(List<SyncPair> changes, List<Object> removals, List<Object> insertions) {
}
