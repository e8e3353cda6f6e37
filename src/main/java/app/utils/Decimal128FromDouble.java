package app.utils;

import java.math.BigDecimal;

import org.bson.types.Decimal128;

/**
 * A double taken over as a Decimal128 by its shortest decimal text, so 0.1 stays 0.1 rather than
 * 0.1000000000000000055511151231257827.
 */
public final class Decimal128FromDouble {

    private final Double value;

    public Decimal128FromDouble(Double value) {
        this.value = value;
    }

    /** The Decimal128, 0 for null; NaN and the infinities have their own Decimal128 values. */
    public Decimal128 getValue() {
        if (value == null) {
            return new Decimal128(0);
        }
        // NaN and the infinities are checked before BigDecimal, which throws NumberFormatException
        // for them.
        if (value.isNaN()) {
            return Decimal128.NaN;
        }
        if (value.isInfinite()) {
            return value > 0 ? Decimal128.POSITIVE_INFINITY : Decimal128.NEGATIVE_INFINITY;
        }
        // BigDecimal.valueOf goes through Double.toString, the shortest text that reads back as
        // the same double; new BigDecimal(double) would keep the full binary expansion.
        return new Decimal128(BigDecimal.valueOf(value));
    }
}
