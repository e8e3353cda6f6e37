/*
 * Maps a text range in padded query text back to an index range. It first subtracts the combined
 * left and right padding, floored at 0. If the shifted range is non-negative and the context has a
 * source, RangeResolver may supply a better range from the context and aggregation sources.
 */
package app.utils.docsview;

/**
 * Utility for computing safe expression ranges based on query padding information.
 */
public final class RangeCalculator
{
	private RangeCalculator() {}

	public static IndexRange computeSafeRange
	(
		RangeContext context,
		ExpressionSource aggregationSource,
		TextRange range)
	{
		// Example: range 10–15 with padding 3 and 2 gives 5–10.
		IndexRange safe = clampRange(range, context.getLeftPadding(), context.getRightPadding());

		int removed = context.getLeftPadding() + context.getRightPadding();
		TextRange comparison = new TextRange(range.getStart() - removed, range.getEnd() - removed);

		// The resolver is tried only when neither shifted bound is negative; otherwise the clamped
		// range stands.
		if(comparison.getStart() >= 0 && comparison.getEnd() >= 0)
		{
			var resolved = context.getSource() == null ? java.util.Optional.<IndexRange>empty()
					: RangeResolver.resolve(RangeLookup.create(context.getSource()),
							RangeLookup.create(aggregationSource.getSource()), comparison);

			if(resolved.isPresent())
				safe = resolved.get();
		}

		return safe;
	}

	public static IndexRange clampRange(TextRange range, int left, int right)
	{
		// Each bound is floored at 0, so range 1–4 with total padding 5 becomes 0–0.
		int total = left + right;
		return new IndexRange
			(Math.max(range.getStart() - total, 0),
			 Math.max(range.getEnd() - total, 0));
	}
}
