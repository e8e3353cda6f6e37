package pii.page;

import app.masking.QueryRequest;
import app.query.remembered.RememberedFields;
import app.query.remembered.RememberedFieldsRegistry;
import app.query.remembered.RememberedSnapshot;

import java.util.Objects;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

/**
 * The memory of a collection together with the snapshot of its source: the page is hidden
 * when either side says so.
 */
final class DerivedMemory implements PageMemory {

	/**
	 * The memory of the collection's own fields.
	 */
	private final PageMemory own;

	/**
	 * Supplies the snapshot of the source collection, read again at every call.
	 */
	private final Supplier<RememberedSnapshot> source;

	/**
	 * @param own the memory of the collection's own fields.
	 * @param source supplies the snapshot of the source collection.
	 */
	DerivedMemory(final PageMemory own, final Supplier<RememberedSnapshot> source) {
		this.own = Objects.requireNonNull(own, "own");
		this.source = Objects.requireNonNull(source, "source");
	}

	/**
	 * The memory of a collection and of the source the query's key resolves to; without a
	 * source, the snapshot is {@link RememberedSnapshot#EMPTY}.
	 *
	 * @param own the collection's own fields.
	 * @param query the settings of the page query.
	 * @param registry the registry the source is looked up in.
	 *
	 * @return the memory of the page.
	 */
	static PageMemory create(
			final RememberedFields own,
			final QueryRequest query,
			final RememberedFieldsRegistry registry) {
		final var lineage = RememberedFieldsRegistry.keyFor(query);
		// The key is resolved once, but the registry lookup runs at every get, so a source
		// registered later is still seen.
		final Supplier<RememberedSnapshot> source =
				() -> lineage
						.flatMap(registry::existingFor)
						.map(RememberedFields::getSnapshot)
						.orElse(RememberedSnapshot.EMPTY);
		return new DerivedMemory(new CollectionMemory(own), source);
	}

	@Override
	public boolean hidesEverything() {
		// Short-circuits, so the source is not read when the own memory already hides everything.
		return own.hidesEverything() || source.get().isEverything();
	}

	@Override
	public boolean remembers(final ScanPage page) {
		// The own memory goes first. When it remembers, the source is never read and the trie is
		// not seeded.
		if (own.remembers(page))
			return true;

		// Read once so that the everything check and the tree come from the same snapshot.
		// hidesEverything reads its own snapshot, which can differ.
		final var snapshot = source.get();
		if (snapshot.isEverything()) {
			Logger.debug("PII page memory: source hidesEverything=true");
			return true;
		}

		// Seeds the page trie from the source's tree.
		final int seeded = VerdictTrees.applyTree(page.getRoot(), snapshot.getTree());
		Logger.debug("PII page memory: sourceNodes={}, sourceSeededPaths={}",
				snapshot.getTree().size(),
				seeded);
		// Returning false lets the report be applied to the trie seeded above.
		return false;
	}

	@Override
	public String toString() {
		return "DerivedMemory";
	}
}
