package t3.datacompare.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import t3.utils.document.DocumentNode;

/**
 * A list of field paths a comparison uses: the fields documents are matched on, the fields
 * compared in specific-fields mode, or the fields left out in ignore mode. A path matches its own
 * field and every field below it ("size" matches "size.h").
 */
public class ComparisonOptions implements Iterable<ComparisonOptions.FieldOption> {

	/** One field path of the list. */
	public static final class FieldOption {
		public final String fieldName;
		public final OccurrenceMode occurrence;

		public FieldOption(String fieldName) {
			this(fieldName, OccurrenceMode.EXACT_PATH);
		}

		public FieldOption(String fieldName, OccurrenceMode occurrence) {
			this.fieldName = fieldName;
			this.occurrence = occurrence;
		}

		@Override
		public String toString() {
			return fieldName;
		}
	}

	private final List<FieldOption> options = new ArrayList<>();

	public ComparisonOptions() {
	}

	/** A copy of the other list; null gives an empty list. */
	public ComparisonOptions(ComparisonOptions other) {
		if (other != null) {
			// The copy shares the FieldOption entries, whose fields are final, but each list can
			// grow on its own.
			options.addAll(other.options);
		}
	}

	/**
	 * Every name goes through add, so blank names are dropped and the rest trimmed. A null
	 * collection throws.
	 */
	public ComparisonOptions(Collection<String> fieldNames) {
		for (String name : fieldNames) {
			add(name);
		}
	}

	public static ComparisonOptions of(String... fieldNames) {
		return new ComparisonOptions(List.of(fieldNames));
	}

	public ComparisonOptions add(String fieldName) {
		if (fieldName != null && !fieldName.isBlank()) {
			// Null or blank names are skipped and the rest trimmed, so " a.b " is stored as "a.b".
			// Duplicates are kept.
			options.add(new FieldOption(fieldName.trim()));
		}
		return this;
	}

	public boolean isEmpty() {
		return options.isEmpty();
	}

	public int size() {
		return options.size();
	}

	/** The field paths, in list order. */
	public List<String> fieldNames() {
		List<String> names = new ArrayList<>();
		for (FieldOption option : options) {
			names.add(option.fieldName);
		}
		return names;
	}

	/** Whether the path is one of the fields or lies below one of them. */
	public boolean matchesPath(String path) {
		if (path == null) {
			return false;
		}
		for (FieldOption option : options) {
			// The added dot keeps "size" from matching "sizeMax", while "size.h" and "size.h.x"
			// match.
			if (path.equals(option.fieldName) || path.startsWith(option.fieldName + ".")) {
				return true;
			}
		}
		return false;
	}

	/** Whether the path is a field of the list or lies on the way to one ("size" for "size.h"). */
	public boolean leadsTo(String path) {
		if (path == null) {
			return false;
		}
		for (FieldOption option : options) {
			// The reverse of matchesPath: "size" leads to "size.h", but "size.h" does not lead to
			// "size".
			if (option.fieldName.equals(path) || option.fieldName.startsWith(path + ".")) {
				return true;
			}
		}
		return false;
	}

	/** Whether the node's path matches; the document row itself never does. */
	public boolean matchesNode(DocumentNode node) {
		// A node without a parent is the document row. It is left out whatever the list holds.
		return node != null && node.getParent() != null && matchesPath(node.getPath());
	}

	@Override
	public Iterator<FieldOption> iterator() {
		return options.iterator();
	}

	@Override
	public String toString() {
		return fieldNames().toString();
	}
}
