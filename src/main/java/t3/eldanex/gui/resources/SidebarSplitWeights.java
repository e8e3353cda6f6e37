package t3.eldanex.gui.resources;

import java.util.Arrays;
import java.util.Optional;

import org.pmw.tinylog.Logger;

/**
 * Weight rules for the sidebar's vertical split between the tree (top) and the detail panels
 * (bottom). Each side holds an integer weight; the share a side gets is its weight over the total.
 */
final class SidebarSplitWeights {

    private SidebarSplitWeights() {}

    /** Fallback weights, as [top, bottom], used when the given weights are invalid. */
    private static final int[] DEFAULT_WEIGHTS = {70, 30};

    /**
     * True when {@code weights} is null, has the wrong length (expects exactly two values — top,
     * bottom), or contains a zero/negative entry.
     */
    static boolean isInvalidWeights( int[] weights ) {
        // Exactly two values, top then bottom, matching the defaults.
        if ( null == weights || weights.length != DEFAULT_WEIGHTS.length ) {
            return true;
        }
        for ( int w : weights ) {
            if ( w <= 0 ) {
                return true;
            }
        }
        return false;
    }

    /** Returns {@code weights} when valid, otherwise a fresh copy of {@link #DEFAULT_WEIGHTS}. */
    static int[] validWeightsOrDefault( int[] weights ) {
        if ( isInvalidWeights( weights ) ) {
            Logger.debug( "Sidebar split weights {0} are invalid, using default {1}",
                    Arrays.toString( weights ), Arrays.toString( DEFAULT_WEIGHTS ) );
            // A copy, so whoever receives the array cannot change the shared defaults.
            return DEFAULT_WEIGHTS.clone();
        }
        return weights;
    }

    /** Clamps a percentage to [1, 99]. */
    static int clampPercent( int p ) {
        return Math.max( 1, Math.min( p, 99 ) );
    }

    /**
     * Computes new sash weights when the detail composite is smaller than the size it needs — i.e.
     * sets the bottom share to the needed size's percentage of the sash.
     *
     * @param detailWidth  current size of the detail composite
     * @param targetWidth  size the detail composite needs
     * @param sashWidth    total size of the sash
     * @return the weights, as [top, bottom], if a change is warranted
     */
    static Optional<int[]> computeWeights( int detailWidth, int targetWidth, int sashWidth ) {
        // No change when the detail side is already big enough. A non-positive sash size would
        // also make the division below meaningless.
        if ( detailWidth >= targetWidth || sashWidth <= 0 ) {
            return Optional.empty();
        }
        // Integer division truncates. Example: 127 of 500 gives 25, so [75, 25]. 600 of 500 gives
        // 120, which clamps to 99, so [1, 99]. Clamping keeps both weights positive and valid.
        int opsPercent = clampPercent( (targetWidth * 100) / sashWidth );
        // weights[0] = top/tree sash, weights[1] = bottom/detail sash
        return Optional.of( new int[] { 100 - opsPercent, opsPercent } );
    }
}
