/*
 * Keeps one collection's remembered field tree as an immutable snapshot that only grows. Readers
 * get the volatile snapshot without locking. remember merges under a lock and publishes a new
 * snapshot only when the merge changed the tree. It switches to EVERYTHING_HIDDEN when the
 * observed depth or the merged size passes the policy limits.
 */
package app.query.remembered;

import java.util.Objects;

public final class RememberedFields {

	private final ScanOptions policy;

	private final Object lock = new Object();

	private volatile RememberedSnapshot snapshot = RememberedSnapshot.EMPTY;

	public RememberedFields(ScanOptions policy) {
		this.policy = Objects.requireNonNull(policy);
	}

	public ScanOptions getPolicy() {
		return policy;
	}

	public RememberedSnapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * Remember every field in {@code observed}, or switch to hiding everything if the remembered set grows too
	 * deep or too large.
	 * Once everything is hidden, the snapshot stays that way.
	 */
	public void remember(RememberedNode observed) {
		Objects.requireNonNull(observed);
		// Lock-free fast path: RememberedMerger returns the same tree when the observed fields add
		// nothing, and in that case the snapshot is kept.
		if (isCovered(this.snapshot, observed))return;

		synchronized (lock) {
			// The snapshot is read again under the lock, because another thread may have published
			// a new one since the check.
			RememberedSnapshot current = this.snapshot;
			RememberedSnapshot next = merge(current, observed);
			if (next != current)this.snapshot = next;
		}
	}

	private boolean isCovered(RememberedSnapshot current, RememberedNode observed) {
		if (current.isEverything())return true;
		return observed.getDepth() <= policy.getMaxDepth()
			&& RememberedMerger.merge(current.getTree(), observed, policy) == current.getTree();
	}

	private RememberedSnapshot merge(RememberedSnapshot current, RememberedNode observed) {
		if(current.isEverything())return current;
		// For example, with a max depth of 3, an observed tree of depth 4 hides everything.
		if (observed.getDepth() > policy.getMaxDepth()) {
			return RememberedSnapshot.EVERYTHING_HIDDEN;
		}

		RememberedNode merged = RememberedMerger.merge(current.getTree(), observed, policy);
		if (merged == current.getTree())
			return current;
		return exceedsLimit(merged) ? RememberedSnapshot.EVERYTHING_HIDDEN : RememberedSnapshot.snapshotOf(merged);
	}

	private boolean exceedsLimit(RememberedNode tree) {
		return tree.size() > policy.getMaxSize();
	}

	@Override
	public String toString() {
		return "RememberedFields[" + snapshot + "]";
	}
}
