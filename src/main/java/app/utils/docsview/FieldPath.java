package app.utils.docsview;

import java.util.List;

import t3.utils.document.DocumentNode;

/**
 * A field given by its path: the dotted path, the objects on the way to it and its own name.
 */
record FieldPath(String path, List<DocumentNode> parents, String name) {

	/**
	 * The dotted path, for example "a.b" for field b inside object a.
	 */
	String getPath() {
		return path;
	}

	List<DocumentNode> getParents() {
		return parents;
	}

	String getName() {
		return name;
	}
}
