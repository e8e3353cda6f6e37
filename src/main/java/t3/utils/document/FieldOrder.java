package t3.utils.document;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the children of an object by name for the sorted tree: case-insensitive first, then
 * case-sensitive so that the order is stable for names that differ only in case.
 */
public class FieldOrder implements Comparator<DocumentNode>, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(DocumentNode a, DocumentNode b) {
		int order = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
		// Names equal apart from case fall back to code-point order, so "B" sorts before "b". Null
		// names throw.
		return order != 0 ? order : a.getName().compareTo(b.getName());
	}
}
