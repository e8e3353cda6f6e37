/*
 * Hides leaf values of a document tree by overwriting them with a category placeholder, and counts
 * or finds hidden leaves. Every walk goes through anyMatch, an iterative depth-first search over
 * non-null children that stops at the first node passing its test. Counting reuses anyMatch with a
 * test that never passes, so every node is visited. A leaf counts as hidden only when its value is
 * one of the FieldCategory placeholder strings by identity, so equal text from elsewhere does not
 * count as hidden.
 */
package app.query.masking;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

public final class MaskingUtils {

	public static final String DEFAULT_PLACEHOLDER = FieldCategory.GENERIC.placeholder();

	private MaskingUtils() {}

	public static void hideGeneric(DocumentNode node) {
		hide(node, FieldCategory.GENERIC);
	}

	public static void hide(DocumentNode node, FieldCategory category) {
		// Containers are refused, so callers that hide a subtree must walk down to its leaves
		// first.
		if (node == null || node instanceof ContainerNode) throw new IllegalArgumentException(
			"Only a leaf field can be hidden");
		// The type becomes STRING to match the placeholder text.
		node.setFieldType(FieldType.STRING);
		node.setValue(category.placeholder());
	}

	public static boolean hideIfVisible(DocumentNode node, FieldCategory category) {
		// Leaves that are already hidden are left untouched and return false, so hideCounted
		// counts only newly hidden leaves.
		if(isHidden(node))return false;
		hide(node, category);
		return true;
	}

	public static int hideCounted(DocumentNode root, FieldCategory category) {
		return countMatching(root, (Predicate<DocumentNode>) child -> hideIfVisible(child, category));
	}

	public static boolean isHidden(DocumentNode node) {
		return node != null && FieldCategory.isPlaceholder(node.getValue());
	}

	public static int hideAllGeneric(DocumentNode root) {
		return countMatching(root, (Predicate<DocumentNode>) child -> {
			hideGeneric(child);
			return true;
		});
	}

	private static int countMatching(DocumentNode root, Predicate hide) {
		// A one-element array is used because the lambda cannot assign a captured local.
		int[] count = { 0 };
		anyMatch(root, (Predicate<DocumentNode>) child -> {
			if (!(child instanceof ContainerNode) && hide.test(child)) {
				count[0]++;
			}
			return false;
		});
		return count[0];
	}

	public static boolean containsHidden(DocumentNode root) {
		return anyMatch(root, (Predicate<DocumentNode>) MaskingUtils::isHidden);
	}

	private static boolean anyMatch(DocumentNode root, Predicate test) {
		if (root == null) return false;
		Deque stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			DocumentNode node = (DocumentNode) stack.pop();
			if (test.test(node)) return true;
			pushChildren(stack, node);
		}
		return false;
	}

	private static void pushChildren(Deque stack, DocumentNode node) {
		if (!(node instanceof ContainerNode)) {
			return;
		}
		for (DocumentNode child : node.getChildren()) {
			if (child != null) {
				stack.push(child);
			}
		}
	}

	public static boolean hasHidden(DocumentAttribute attribute) {
		return attribute != null && containsHidden(attribute.getNode());
	}
}
