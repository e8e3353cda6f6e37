package app.utils.docsview;

import java.util.Optional;

/**
 * Resolves user selections into generated document/key/value ranges.
 */
final class RangeResolver {
    private final CacheView cacheRight;
    private final CacheView cacheSide;

    private RangeResolver(CacheView cacheRight, CacheView cacheSide) {
        this.cacheRight = cacheRight;
        this.cacheSide = cacheSide;
    }

    /**
     * A query whose start equals its end is a caret, not a selection, and resolves to the
     * enclosing document or value; anything else is treated as a span.
     */
    static Optional<IndexRange> resolve(CacheView cacheRight, CacheView cacheSide, RangeQuery query) {
        RangeResolver resolver = new RangeResolver(cacheRight, cacheSide);
        if (query.getStart() == query.getEnd())
            return resolver.findDocumentRange(query.getStart());
        return resolver.resolveRange(query);
    }

    /**
     * Containing entry first, nearest entry as fallback; empty only when neither maps through
     * cacheSide.
     */
    private Optional<IndexRange> findDocumentRange(int index) {
        Optional<GeneratedKind> kind = cacheRight.findContaining(index).flatMap(this::toResolvedRange);
        if (kind.isPresent()) {
            GeneratedKind cacheRightEntry = kind.get();
            // Once the caret is at or past the key start and the entry has a value, the whole
            // value span is selected, e.g. fieldRange start 40 and value length 5 give 40..45.
            if (!cacheRightEntry.valueRange().isEmpty() && index >= cacheRightEntry.keyRange().startIndex()) {
                int valueIndex = cacheRightEntry.fieldRange().startIndex();
                return Optional.of(new IndexRange(valueIndex, valueIndex + cacheRightEntry.valueRange().length()));
            }
            return Optional.of(singleIndex(cacheRightEntry.mapIndex(index)));
        }
        // Outside any entry the caret collapses onto the nearest entry's index.
        return cacheRight.findNearest(index)
                .flatMap(this::toResolvedRange)
                .map(nearest -> singleIndex(nearest.index()));
    }

    /**
     * Both ends must resolve, and a start beyond the clamped end yields empty rather than an
     * inverted range.
     */
    private Optional<IndexRange> resolveRange(RangeQuery query) {
        Optional<Integer> startIndex = findStartIndex(query.getStart());
        Optional<GeneratedKind> end = cacheRight.findNearest(query.getEnd()).flatMap(this::toResolvedRange);
        if (startIndex.isEmpty() || end.isEmpty())
            return Optional.empty();
        int endIndex = end.get().clampEnd(query.getEnd());
        if (startIndex.get() > endIndex)
            return Optional.empty();
        return Optional.of(new IndexRange(startIndex.get(), endIndex));
    }

    private Optional<Integer> findStartIndex(int index) {
        Optional<GeneratedKind> start = cacheRight.findContaining(index).flatMap(this::toResolvedRange);
        if (start.isPresent())
            return Optional.of(start.get().mapIndex(index));
        return cacheRight.findNearest(index).flatMap(this::toResolvedRange).map(GeneratedKind::index);
    }

    /**
     * An entry on the right side resolves only if cacheSide has a path of the same segment name;
     * otherwise it is dropped as if absent.
     */
    private Optional<GeneratedKind> toResolvedRange(FieldPath pathCacheRight) {
        return cacheSide.findOnSide(pathCacheRight.getSegment().getName())
                .map(pathCacheSide -> new GeneratedKind(pathCacheRight, pathCacheSide,
                        RangeFactory.create(cacheRight.nodeOf(pathCacheRight), cacheSide.nodeOf(pathCacheSide))));
    }

    private static IndexRange singleIndex(int index) {
        return new IndexRange(index, index);
    }
}
