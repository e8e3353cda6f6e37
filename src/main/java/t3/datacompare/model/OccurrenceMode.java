package t3.datacompare.model;

/**
 * Where a field of a comparison's field list is looked for in the documents.
 */
public enum OccurrenceMode {
	/** At its path as written ("size.h"); the matching this Data Compare does. */
	EXACT_PATH,
	/** Wherever a field of that name occurs, at any depth. */
	ANY_OCCURRENCE
}
