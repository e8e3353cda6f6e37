/*
 * Remembers which document tree nodes were expanded so they can be expanded again after the tree
 * is rebuilt. Keys are hash codes of each node's reference source rendered as a string. Values are
 * insertion-ordered sets of node labels. track and updateTracking add or remove entries, and
 * restoreExpanded reapplies them to a TreeViewer for an updated container.
 */
package app.utils.docsview;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;

public class ExpandedStateTracker {

	/**
	 * Cap on distinct keys; when the map is full, the earliest-inserted key is evicted before each
	 * add, even if the key being added already exists.
	 */
	private static final int MAX_ENTRIES = 100;

	/**
	 * Raw map from Integer hash to LinkedHashSet of label strings; insertion order makes the first
	 * entry the oldest.
	 */
	private LinkedHashMap expandedNodes = new LinkedHashMap<>();




	private void addExpandedPath(Integer hash, String path) {
		// keep bounded history of expanded nodes across refreshes
		if (expandedNodes.size() >= MAX_ENTRIES) {
			// The first entry is the earliest-inserted key, because re-adding an existing key does
			// not reorder an insertion-ordered LinkedHashMap.
			Iterator iter = expandedNodes.entrySet().iterator();
			iter.next();
			iter.remove();
		}

		expandedNodes.computeIfAbsent(hash, k -> new LinkedHashSet());
		((LinkedHashSet) expandedNodes.get(hash)).add(path);
	}


	/**
	 * Stores the caller's map itself, so later changes through either reference are shared.
	 */
	public void setExpandedNodes(LinkedHashMap expandedNodes) {
		this.expandedNodes = expandedNodes;
	}


	public void track(DocumentNode node) {
		// Only attributes, messages and elements with a reference source are recorded, using the
		// same key derivation that restoreExpanded looks up.
		if (! ((node instanceof DocumentAttribute) || (node instanceof MessageNode) || (node instanceof DocumentElement))) return;
		if (node.getReferenceSource() == null) return;
		addExpandedPath(String.valueOf(node.getReferenceSource()).hashCode(), node.getLabel());
	}


	/**
	 * Collapsing an attribute drops its whole entry, while collapsing an element or message
	 * removes only its label from the set. The same expanded flag is then applied recursively to
	 * every child that has children.
	 */
	public void updateTracking(DocumentNode node, boolean expanded) {
		if (node.getReferenceSource() == null) return;

		if (! ((node instanceof DocumentElement) || (node instanceof MessageNode) || (node instanceof DocumentAttribute))) return;

		if (node.getReferenceSource() != null) {
			if (expanded) {
				addExpandedPath(String.valueOf(node.getReferenceSource()).hashCode(), node.getLabel());
			} else {
				if (expandedNodes.containsKey(String.valueOf(node.getReferenceSource()).hashCode())) {
					if (node instanceof DocumentAttribute) {
						expandedNodes.remove(String.valueOf(node.getReferenceSource()).hashCode());
					} else {
						((LinkedHashSet) expandedNodes.get(String.valueOf(node.getReferenceSource()).hashCode())).remove(node.getLabel());
					}
				}
			}
		}

		for (int i = 0; i < node.getChildren().size(); ++i) {
			if (node.getChildren().get(i).hasChildren()) {
				updateTracking(node.getChildren().get(i), expanded);
			}
		}
	}


	/**
	 * Only the updated container's top-level attributes are checked. Each attribute with a stored
	 * key is expanded, then each stored label that resolves to a node under it is expanded too.
	 */
	public void restoreExpanded(TreeViewer viewer, DocumentContainer updated) {
		if (isEmpty()) return;

		for (DocumentAttribute a : (List<DocumentAttribute>) updated.getAttributes()) {

			if (a.getReferenceSource() != null && expandedNodes.containsKey(String.valueOf(a.getReferenceSource()).hashCode())) {
				viewer.setExpandedState(a, true);
				LinkedHashSet set = (LinkedHashSet) expandedNodes.get(String.valueOf(a.getReferenceSource()).hashCode());
				if (set.isEmpty()) continue;
				for (String key : (LinkedHashSet<String>) set) {
					if (a.resolvePathString(key) != null) viewer.setExpandedState(a.resolvePathString(key), true);
				}
			}
		}
	}


	public boolean isEmpty() {
		return expandedNodes.isEmpty();
	}


	public LinkedHashMap getExpandedNodes() {
		return expandedNodes;
	}
}
