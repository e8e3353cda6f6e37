package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pmw.tinylog.Logger;

import t3.utils.document.DocumentNode;

/**
 * Walk state for schema field extraction: collected fields, pending names and
 * a safety valve that caps the number of visited fields.
 */
final class FieldWalker {

	/** Accumulated fields, in insertion order. */
	final List fields = new ArrayList<>();
	/** Keys already seen, used to skip duplicates. */
	final Set seenKeys = new HashSet<>();
	/** Fields indexed by their path. */
	final Map fieldsByPath = new HashMap<>();
	/** Names still waiting to be visited. */
	final Deque<DocumentNode> pendingNames;
	/** Count of fields visited so far, used by the safety-valve cap. */
	int visitedCount;

	/**
	 * ArrayDeque rejects null elements, so a null entry in initialNames throws here.
	 */
	FieldWalker(List<DocumentNode> initialNames) {
		// The deque starts as a copy of the given names, so later changes to the caller's list do
		// not reach the walk.
		this.pendingNames = new ArrayDeque<>(initialNames);
	}

	/**
	 * Returns whether the walk should continue. Increments {@link #visitedCount}
	 * as a side effect and stops once the safety-valve cap is exceeded.
	 */
	boolean hasNextField() {
		// Nothing is removed from the queue here; the caller must take the next name, or the walk
		// only ends at the cap.
		if (pendingNames.isEmpty()) return false;
		// The counter rises before the cap check, so the 50001st call returns false; a queue with
		// nothing pending never counts.
		if (++this.visitedCount > 50000) {
			// The logged number is the cap, not the queue size.
			Logger.warn("SchemaFieldExtractor: safety valve hit after {0} fields; truncating", Integer.valueOf(50000));
			return false;
		}
		return true;
	}

}
