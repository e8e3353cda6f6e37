package t3.utils.sync;

/**
 * What a synchronisation step did: document pairs written, documents removed, and documents not
 * copied because their _id already existed on the other side.
 */
public final class SyncChanges {

	private final int pairCount;
	private final int removedCount;
	private final int conflictCount;

	public SyncChanges(int pairCount, int removedCount, int conflictCount) {
		this.pairCount = pairCount;
		this.removedCount = removedCount;
		this.conflictCount = conflictCount;
	}

	public int getPairCount() {
		return pairCount;
	}

	public int getRemovedCount() {
		return removedCount;
	}

	public int getConflictCount() {
		return conflictCount;
	}

	/**
	 * Adds each count separately and returns a new object, leaving both operands unchanged. For
	 * example, 3/1/0 plus 2/0/1 gives 5 written, 1 removed, 1 conflicts.
	 */
	public SyncChanges plus(SyncChanges other) {
		return new SyncChanges(pairCount + other.pairCount, removedCount + other.removedCount,
				conflictCount + other.conflictCount);
	}

	@Override
	public String toString() {
		return pairCount + " written, " + removedCount + " removed, " + conflictCount + " conflicts";
	}
}
