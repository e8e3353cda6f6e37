package t3.eldanex.gui.support;

import java.util.function.ToIntFunction;

/**
 * Shortens a string to fit a pixel budget by replacing the cut part with an ellipsis.
 * <p>
 * The caller supplies a measure function (e.g. a GC's {@code textExtent(s).x}).
 */
final class TextEllipsis
{
    /** The three-character marker used. */
    static final String ELLIPSIS = "...";

    private TextEllipsis()
    {
    }

    /**
     * @return {@code text} if it measures at most {@code maxWidth} pixels; otherwise a prefix of it
     *         followed by {@value #ELLIPSIS}, the longest that still fits (binary search over the cut
     *         index, so measurement is {@code O(log n)}).
     */
    static String ellipsize(String text,int maxWidth,ToIntFunction<String> measure)
    {
        // Text that fits is returned as it is, without the ellipsis.
        if (measure.applyAsInt(text) <= maxWidth)
            return text;
        // Find the largest cut index whose prefix + "..." still fits.
        int lo = 0;
        int hi = text.length();
        // Invariant: prefix lo plus the ellipsis fits (lo 0 is assumed to), and hi is too long. If
        // even the bare ellipsis is too wide, the result is just the ellipsis.
        while (hi-lo > 1)
        {
            int mid = (lo+hi)/2;
            if (measure.applyAsInt(text.substring(0,mid)+ELLIPSIS) <= maxWidth)
                lo = mid;
            else
                hi = mid;
        }
        // Never leave a lone high surrogate at the end.
        if (lo > 0 && Character.isHighSurrogate(text.charAt(lo-1)))
            lo--;
        return text.substring(0,lo)+ELLIPSIS;
    }
}
