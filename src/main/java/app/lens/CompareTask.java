package app.lens;

/**
 * A comparison that passed the checks: its two collections on managed connections and its
 * options.
 */
record CompareTask(CollectionLocation source, CollectionLocation target, CompareConfig config) {
}
