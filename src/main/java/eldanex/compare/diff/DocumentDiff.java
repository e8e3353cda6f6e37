/*
 * Walks a source document tree and a target document tree in step, marking each node's diff state
 * and linking matched nodes as mirrors. markPair dispatches on the kind of node: objects go
 * through markChildren by field name, arrays go through markElements by index, and leaves are
 * compared with CollectionComparer.equalValues, so the row's number, tolerance and null rules
 * apply. Nodes present on one side only are marked by markOneSide, which clears the mirror of
 * every node in their subtree.
 */
package eldanex.compare.diff;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import t3.datacompare.model.CompareRowBase;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import app.utils.hex.JsonDocumentReader;

/**
 * Marks the nodes of a matched source and target document for the comparison trees: each node
 * gets its diff type (identical, differing, or present on one side only) and is linked with its
 * counterpart on the other side. Fields the row does not compare stay identical.
 */
public final class DocumentDiff {

	private final CollectionComparer comparer;

	public DocumentDiff(CompareRowBase row) {
		this.comparer = new CollectionComparer(row);
	}

	/** Marks both trees; returns whether the documents differ. */
	public boolean mark(DocumentNode source, DocumentNode target) {
		return markPair(source, target, "");
	}

	private boolean markPair(DocumentNode source, DocumentNode target, String path) {
		source.setMirror(target);
		target.setMirror(source);
		boolean differs;
		if (source instanceof MessageNode && target instanceof MessageNode) {
			differs = markChildren(source, target, path);
		} else if (source instanceof DocumentElement && target instanceof DocumentElement) {
			differs = markElements((DocumentElement) source, (DocumentElement) target, path);
		} else {
			// A leaf at the root path never counts as differing, and a leaf at an uncompared path
			// stays identical.
			differs = !path.isEmpty() && comparer.getRow().isCompared(path) && !comparer.equalValues(
					JsonDocumentReader.readValue(source), JsonDocumentReader.readValue(target), path);
		}
		final DiffType type = differs ? DiffType.DIFFERING : DiffType.IDENTICAL;
		source.setDiffState(type);
		target.setDiffState(type);
		return differs;
	}

	private boolean markChildren(DocumentNode source, DocumentNode target, String prefix) {
		// The insertion order lists source fields first, then target-only fields, each name once.
		final Set<String> names = new LinkedHashSet<>();
		for (DocumentNode child : source.getChildren()) {
			names.add(child.getName());
		}
		for (DocumentNode child : target.getChildren()) {
			names.add(child.getName());
		}
		boolean differs = false;
		for (String name : names) {
			final String path = prefix.isEmpty() ? name : prefix + "." + name;
			final DocumentNode s = source.getChild(name);
			final DocumentNode t = target.getChild(name);
			final boolean compared = comparer.getRow().isCompared(path);
			if (s != null && t != null) {
				// markPair runs first, so the child subtree is marked even when its path is not
				// compared; only compared paths make the parent differ.
				differs |= markPair(s, t, path) && compared;
			} else if (s != null) {
				markOneSide(s, DiffType.SOURCE_ONLY);
				differs |= compared;
			} else {
				markOneSide(t, DiffType.TARGET_ONLY);
				differs |= compared;
			}
		}
		return differs;
	}

	private boolean markElements(DocumentElement source, DocumentElement target, String path) {
		final List<DocumentNode> s = source.getElements();
		final List<DocumentNode> t = target.getElements();
		// Elements get no index in the path, so each one is checked against the array's own path.
		// For example, [1,2,3] against [1,2] differs by size, and the element 3 is marked
		// SOURCE_ONLY.
		boolean differs = s.size() != t.size();
		for (int i = 0; i < Math.max(s.size(), t.size()); i++) {
			if (i < s.size() && i < t.size()) {
				differs |= markPair(s.get(i), t.get(i), path);
			} else if (i < s.size()) {
				markOneSide(s.get(i), DiffType.SOURCE_ONLY);
			} else {
				markOneSide(t.get(i), DiffType.TARGET_ONLY);
			}
		}
		return differs && comparer.getRow().isCompared(path);
	}

	private static void markOneSide(DocumentNode node, DiffType type) {
		node.setDiffState(type);
		node.setMirror(null);
		for (DocumentNode child : node.getChildren()) {
			markOneSide(child, type);
		}
	}
}
