package app.utils.docsview;

import java.util.Optional;

/**
 * Maps a selection in one text of a document onto another text of the same document (the JSON
 * view's and the JSON editor's), field by field: a caret selects the value of the field it is in,
 * a span keeps its position inside the fields its ends are in.
 */
final class RangeResolver {

    private final RangeLookup from;
    private final RangeLookup to;

    private RangeResolver(RangeLookup from, RangeLookup to) {
        this.from = from;
        this.to = to;
    }

    /**
     * A query whose start equals its end is a caret, not a selection, and resolves to the value of
     * the enclosing field; anything else is treated as a span. Empty when a field is not found on
     * both sides.
     */
    static Optional<IndexRange> resolve(RangeLookup from, RangeLookup to, TextRange query) {
        RangeResolver resolver = new RangeResolver(from, to);
        if (query.getStart() == query.getEnd())
            return resolver.resolveCaret(query.getStart());
        return resolver.resolveSpan(query);
    }

    private Optional<RangeLookup.Match> counterpart(RangeLookup.Match match) {
        return to.findUniqueByKey(match.node().getPathSegments());
    }

    private Optional<IndexRange> resolveCaret(int index) {
        return from.findAt(index).or(() -> from.findAtEnd(index)).flatMap(this::counterpart)
                .map(m -> new IndexRange(m.textStart(), m.end()));
    }

    /**
     * Both ends must resolve, and a start beyond the end yields empty rather than an inverted
     * range.
     */
    private Optional<IndexRange> resolveSpan(TextRange query) {
        Optional<Integer> start = from.findAt(query.getStart())
                .flatMap(m -> counterpart(m).map(c -> shift(m, c, query.getStart())));
        Optional<Integer> end = from.findAtEnd(query.getEnd())
                .flatMap(m -> counterpart(m).map(c -> shift(m, c, query.getEnd())));
        if (start.isEmpty() || end.isEmpty() || start.get() > end.get())
            return Optional.empty();
        return Optional.of(new IndexRange(start.get(), end.get()));
    }

    /** The offset at the same distance from the value start, kept inside the counterpart field. */
    private static int shift(RangeLookup.Match from, RangeLookup.Match to, int offset) {
        int mapped = to.textStart() + (offset - from.textStart());
        return Math.max(to.start(), Math.min(mapped, to.end()));
    }
}
