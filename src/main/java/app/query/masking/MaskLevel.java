/*
 * Classifies a list of attributes by walking every leaf depth-first with an explicit stack. If all
 * leaves are hidden the result is ALL; if none are hidden, or there are no leaves, it is NONE; a
 * mix gives SOME.
 */
package app.query.masking;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentNode;

public enum MaskLevel {
	NONE,SOME,ALL
	;

	public static MaskLevel of(List attributes) {
		Deque stack = new ArrayDeque<>();
		pushAll(stack, attributes);
		boolean anyHidden = false;
		boolean anyVisible = false;
		while (!stack.isEmpty()) {
			DocumentNode node = (DocumentNode) stack.pop();
			if (node instanceof ContainerNode) {
				pushAll(stack, node.getChildren());
				continue;
			}
			boolean hidden = MaskingUtils.isHidden(node);
			anyHidden |= hidden;
			anyVisible |= !hidden;
			// Once both a hidden and a visible leaf have been seen, later leaves cannot change the
			// answer.
			if (anyHidden && anyVisible) return SOME; // mixed — nothing more to learn
		}
		return anyHidden ? ALL : NONE;
	}

	private static void pushAll(Deque stack, List nodes) {
		for (DocumentNode node : (List<DocumentNode>) nodes) {
			if (node != null) stack.push(node);
		}
	}
}
