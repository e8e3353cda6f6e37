package app.queries.tree;

/** What a saved query node of the tree holds: a saved query (not a folder or connection). */
public interface QueryContent {
}
