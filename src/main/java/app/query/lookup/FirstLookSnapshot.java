package app.query.lookup;

/**
 * One immutable state of a collection's first look: its status, the current attempt, when it
 * failed (clock units, 0 unless FAILED) and the deadline shared by all its attempts (null until
 * the first one starts).
 */
record FirstLookSnapshot(LookupState status, FirstLookAttempt attempt, long failedAt, Long deadline) {
}
