package app.utils.docsview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import app.utils.OffsetMaps;
import t3.utils.document.DocumentNode;

/**
 * Index over the offsets of a converted document, answering position queries
 * for the leaf nodes and giving access to their text.
 */
final class RangeLookup {

	private final List<Match> matches;
	private final String text;
	/**
	 * Built lazily on the first key lookup, from matches, which never changes afterwards.
	 */
	private Map matchesByKey;

	private RangeLookup(List<Match> matches, String text) {
		this.matches = matches;
		this.text = text;
	}

	/**
	 * Creates an index from the offsets of a document converter result.
	 */
	static RangeLookup create(OffsetMaps offsets) {
		var matches = new ArrayList<Match>();
		if (RangeLookup.hasOffsetMaps(offsets)) {
			// Only leaf nodes that have both a start and an end become matches. Their order
			// follows the iteration order of the starts map.
			for (var entry : (Set<Map.Entry>) offsets.starts.entrySet()) {
				RangeLookup.toMatch(offsets, entry).ifPresent(matches::add);
			}
		}
		return new RangeLookup(matches, RangeLookup.getSourceText(offsets));
	}

	/**
	 * Element text for the given match, empty if not available.
	 */
	String textOf(Match match) {
		// Returns "" instead of throwing when the stored offsets do not fit the text.
		if (match.end() <= text.length() && match.textStart() <= match.end()) {
			return text.substring(match.textStart(), match.end());
		}
		return "";
	}

	Optional<Match> findAt(int offset) {
		// Start is inclusive and end is exclusive. When matches overlap, the first one in list
		// order wins.
		return matches.stream().filter(o -> o.start() <= offset && offset < o.end()).findFirst();
	}

	Optional<Match> findAtEnd(int offset) {
		// Start is exclusive and end is inclusive, so an offset directly behind a field still
		// finds that field.
		return matches.stream().filter(o -> o.start() < offset && offset <= o.end()).findFirst();
	}

	Optional<Match> findUniqueByKey(List key) {
		List match = (List) getIndex().getOrDefault(key, List.of());
		// A key shared by several leaves counts as ambiguous and gives an empty result, the same
		// as a missing key.
		return match.size() == 1 ? Optional.of((Match) match.get(0)) : Optional.empty();
	}

	private Map getIndex() {
		if (matchesByKey == null) {
			matchesByKey = new HashMap();
			for (var match : matches) {
				((List) matchesByKey.computeIfAbsent(match.node().getPathSegments(), o -> new ArrayList(1))).add(match);
			}
		}
		return matchesByKey;
	}

	private static String getSourceText(OffsetMaps offsets) {
		if (offsets == null || offsets.text == null) {
			return "";
		}
		return offsets.text;
	}

	private static boolean hasOffsetMaps(OffsetMaps offsets) {
		return offsets != null && offsets.starts != null && offsets.ends != null;
	}

	private static Optional<Match> toMatch(OffsetMaps offsets, Map.Entry entry) {
		var node = entry.getKey();
		if (node instanceof DocumentNode leaf && leaf.isLeaf()) {
			var start = (Integer) entry.getValue();
			if (start == null) {
				return Optional.empty();
			}
			var originalEnd = (Integer) offsets.ends.get(leaf);
			if (originalEnd == null) {
				return Optional.empty();
			}
			return Optional.of(new Match(leaf, start,
					effectiveLength(offsets, leaf, start),
					originalEnd));
		}
		return Optional.empty();
	}

	/**
	 * The adjusted offset recorded for the node, falling back to {@code start} if
	 * there is none.
	 */
	private static int effectiveLength(OffsetMaps offsets, DocumentNode leaf, int start) {
		if (offsets.adjustments == null) {
			return start;
		}
		return (Integer) offsets.adjustments.getOrDefault(leaf, start);
	}

	/**
	 * A leaf field in the text: where its field starts (its name), where its value starts and the
	 * offset just after its value.
	 */
	record Match(DocumentNode node, int start, int textStart, int end) {
	}
}
