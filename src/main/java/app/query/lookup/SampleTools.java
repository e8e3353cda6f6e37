package app.query.lookup;

import java.util.function.LongSupplier;

/** What a {@link CollectionSampler} works with: the scanner, a nanosecond clock and its limits. */
record SampleTools(SampleScanner scanner, LongSupplier clock, SampleLimits limits) {
}
