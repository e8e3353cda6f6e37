/*
 * Applies a RememberedSnapshot to query attributes. An everything snapshot hides every leaf with
 * GENERIC, and a tree whose root holds a category hides every leaf with that category. Otherwise
 * the tree is walked alongside each document, and a remembered node with a category hides every
 * leaf under the matching document node. Counters live in the instance and are reset by each hide
 * call, so one instance serves one call at a time.
 */
package app.query.remembered;

import java.util.List;

import app.query.masking.FieldCategory;
import app.query.masking.MaskingUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;

public final class RememberedFieldHider {

	private int visitedCount;

	private int hiddenCount;

	public int hide(List attributes, RememberedSnapshot snapshot) {
		visitedCount = 0;
		hiddenCount = 0;
		if (snapshot.isEverything()) {
			hideFields(attributes, FieldCategory.GENERIC);
		} else if (snapshot.getTree().getCategory() != null) {
			hideFields(attributes, snapshot.getTree().getCategory());
		} else if (!snapshot.getTree().isEmpty()) {
			hideTree(attributes, snapshot.getTree());
		}
		return hiddenCount;
	}

	int getVisitedCount() {
		return visitedCount;
	}


	private void hideFields(List attributes, FieldCategory category) {
		for (int i = 0; i < attributes.size(); i++) {
			DocumentAttribute attribute = (DocumentAttribute) attributes.get(i);
			if (attribute != null)hiddenCount += MaskingUtils.hideCounted(attribute, category);
		}
	}

	private void hideTree(List attributes, RememberedNode tree) {
		for (int i = 0; i < attributes.size(); i++) {
			DocumentAttribute attribute = (DocumentAttribute) attributes.get(i);
			if (attribute != null)hideNode(attribute, tree);
		}
	}

	private void hideChildren(ContainerNode container, RememberedNode n) {
		// Children of a DocumentElement are matched against the same remembered node n rather than
		// n.child(name), so they do not step down a level of the tree.
		boolean top = container instanceof DocumentElement;
		List children = container.getChildren();
		for (int i = 0; i < children.size(); i++) {
			DocumentNode child = (DocumentNode) children.get(i);
			if (child == null)continue;
			visitedCount++;
			RememberedNode childNode = top ? n : n.child(child.getName());
			// A name with no remembered entry is left as it is: remembered
			// {address:{city:ADDRESS}} hides city but leaves zip visible.
			if (childNode != null)hideNode(child, childNode);
		}
	}

	private void hideNode(DocumentNode child, RememberedNode node) {
		if (node.getCategory() != null) {
			hiddenCount += countHidden(child, node.getCategory());
		} else if (child instanceof ContainerNode container) {
			hideChildren(container, node);
		}
	}

	private static int countHidden(DocumentNode child, FieldCategory category) {
		if (child instanceof ContainerNode)return MaskingUtils.hideCounted(child, category);
		return MaskingUtils.hideIfVisible(child, category) ? 1 : 0;
	}

	@Override
	public String toString() {
		return "RememberedFieldHider";
	}
}
