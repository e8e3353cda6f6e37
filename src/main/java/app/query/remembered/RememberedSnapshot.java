/*
 * Immutable view of a collection's remembered tree, or the EVERYTHING_HIDDEN state, which has no
 * tree. Callers must check isEverything before calling getTree, because getTree throws in that
 * state.
 */
package app.query.remembered;

import java.util.Objects;

public final class RememberedSnapshot {

	public static final RememberedSnapshot EMPTY = new RememberedSnapshot(RememberedNode.EMPTY, false);

	public static final RememberedSnapshot EVERYTHING_HIDDEN = new RememberedSnapshot(RememberedNode.EMPTY, true);

	private final RememberedNode tree;

	private final boolean everything;

	private RememberedSnapshot(RememberedNode tree, boolean everything) {
		this.tree = tree;
		this.everything = everything;
	}

	static RememberedSnapshot snapshotOf(RememberedNode tree) {
		// Empty trees map to the shared EMPTY, so every empty snapshot is that one instance.
		return Objects.requireNonNull(tree).isEmpty() ? EMPTY : new RememberedSnapshot(tree, false);
	}

	public boolean isEverything() {
		return everything;
	}

	public RememberedNode getTree() {
		if (everything) throw new IllegalStateException("everything is hidden, there is no tree");
		return tree;
	}

	@Override
	public String toString() {
		return everything ? "RememberedSnapshot[everything]"
			: "RememberedSnapshot[nodes=" + tree.size() + "]";
	}
}
