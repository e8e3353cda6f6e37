package pii.page;

/** Where a record writer stands: the trie node of the current value and its nesting depth. */
record ScanCursor(ScanPath path, int depth) {

    /** One level down, at {@code child}. */
    ScanCursor enter(ScanPath child) {
        // Returns a new cursor and leaves this one unchanged, so the parent's cursor still holds
        // after a child is entered.
        return new ScanCursor(child, depth + 1);
    }
}
