package t3.searchindex;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import app.vectorsearch.VectorSearchIndexEntry;

/** The names of a collection's existing search indexes, which a new index must not reuse. */
public class IndexNameRegistry {

	private final Set<String> names;

	public IndexNameRegistry(List<VectorSearchIndexEntry> indexes) {
		// Entries without a name are skipped. The set is fixed at construction, so indexes created
		// later are not seen.
		this.names = indexes.stream().map(VectorSearchIndexEntry::getName).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	public boolean contains(String name) {
		return names.contains(name);
	}

	/** The base name if it is free, else the base with the first free number appended ("vector_index_1"). */
	public String nextAvailableName(String base) {
		if (!names.contains(base)) {
			return base;
		}
		// For example, with "vector_index" and "vector_index_1" taken, the result is
		// "vector_index_2". Numbers start at 1.
		int number = 1;
		while (names.contains(base + "_" + number)) {
			number++;
		}
		return base + "_" + number;
	}

	/** A message when an index of that name exists already. */
	public Optional<String> findNameConflict(String name) {
		return names.contains(name) ? Optional.of("An index named '" + name + "' already exists.") : Optional.empty();
	}
}
