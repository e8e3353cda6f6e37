/*
 * Merges two immutable remembered trees into one that covers both. When the right tree adds
 * nothing, the left tree itself is returned, and callers detect this by identity. Categorised
 * nodes beat branches, a wildcard on either side folds everything into one wildcard child, and
 * plain branches merge child by child.
 */
package app.query.remembered;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.query.masking.FieldCategory;

public final class RememberedMerger {
	private RememberedMerger() {}

	public static RememberedNode merge(RememberedNode left, RememberedNode right, ScanOptions p) {
		Objects.requireNonNull(left);
		Objects.requireNonNull(right);
		Objects.requireNonNull(p);
		// Cases are tried in order: right adds nothing, left is empty, a category on either side,
		// plain branches, and then any wildcard.
		if(left == right || right.isEmpty())
			return left;
		else if(left.isEmpty())
			return right;
		else if (left.getCategory() != null || right.getCategory() != null)
			return pickStronger(left, right);
		else if(left.getWildcardChild() == null && right.getWildcardChild() == null)
			return mergeChildren(left,right,p);
		else return mergeWithWildcard(left,right,p);
	}

	private static RememberedNode pickStronger(RememberedNode left, RememberedNode right) {
		// Any category beats a branch. Of two specific categories the earlier constant wins, and
		// on a tie or GENERIC against GENERIC the left node is kept.
		var stronger = FieldCategory.stronger(left.getCategory(), right.getCategory());
		return stronger == left.getCategory() ? left : right;
	}

	private static RememberedNode mergeWithWildcard(RememberedNode left, RememberedNode right, ScanOptions p) {
		var wildCard = mergeAll(left.getWildcardChild(), left.getChildren().values(), p);
		wildCard = mergeNullable(wildCard, right.getWildcardChild(), p);
		wildCard = mergeAll(wildCard, right.getChildren().values(), p);
		// If both sides' contents fold into the left wildcard without changing it, left itself is
		// returned.
		return wildCard == left.getWildcardChild() ? left : RememberedNode.branch(Map.of(), wildCard);
	}

	private static RememberedNode mergeChildren(RememberedNode left, RememberedNode right, ScanOptions p) {
		Map merged = null;
		for (Map.Entry entry : (Set<Map.Entry>) right.getChildren().entrySet()) {
			RememberedNode leftChild = (RememberedNode) left.getChildren().get(entry.getKey());
			var mergedChild = leftChild == null
				? (RememberedNode) entry.getValue()
				: merge(leftChild, (RememberedNode) entry.getValue(), p);
			if(mergedChild != leftChild) {
				// The map is copied only when the first child changes, so merges that change
				// nothing allocate nothing.
				merged = merged == null ? new LinkedHashMap<>(left.getChildren()) : merged;
				merged.put(entry.getKey(),mergedChild);
			}
		}
		if (merged == null)return left;
		// Too many named children collapse into one wildcard: with maxChildren 2, merging {a,b}
		// with {c} gives a single wildcard that merges a, b and c.
		if (merged.size() > p.getMaxChildren()) {
			return RememberedNode.branch(Map.of(), mergeAll(null, merged.values(), p));
		}
		return RememberedNode.branch(merged,null);
	}

	private static RememberedNode mergeAll(RememberedNode base, Collection incoming,
										   ScanOptions p) {
		RememberedNode result = base;
		for (RememberedNode node : (Collection<RememberedNode>) incoming) {
			result = mergeNullable(result, node, p);
		}
		return result;
	}

	private static RememberedNode mergeNullable(RememberedNode base, RememberedNode incoming, ScanOptions p) {
		if (incoming == null)return base;
		return base == null ? incoming : merge(base, incoming,p);
	}
}
