/*
 * Holds four settings for subtracting from numeric values: a flag for using a fixed percentage,
 * two random percentages and a fixed percentage. Each setting starts from DefaultValues and can be
 * read from or written to a map keyed by the field names. equals compares all four values, so
 * configurations read from the same map compare equal.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class SubtractNumericValueInfo implements DMConfigurationInfo {

    /**
     * fromMap overwrites a setting only when its key is present, so absent keys keep these
     * defaults.
     */
    private boolean useSubtractFixedPercentage = DefaultValues.USE_SUBTRACT_FIXED_PERCENTAGE;

    private int subtractRandomPercentage1 = DefaultValues.SUBTRACT_RANDOM_PERCENTAGE1;

    private int subtractRandomPercentage2 = DefaultValues.SUBTRACT_RANDOM_PERCENTAGE2;

    private int subtractFixedPercentage = DefaultValues.SUBTRACT_FIXED_PERCENTAGE;

    /**
     * Compares all four settings by value, so two instances built from the same map are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof SubtractNumericValueInfo)) {
            return false;
        }

        final var x = (SubtractNumericValueInfo)other;

        return this.useSubtractFixedPercentage == x.useSubtractFixedPercentage &&
            this.subtractRandomPercentage1 == x.subtractRandomPercentage1 &&
            this.subtractRandomPercentage2 == x.subtractRandomPercentage2 &&
            this.subtractFixedPercentage == x.subtractFixedPercentage;
    }

    @Override
    public void fromMap(final Map map) {
        // Example: a map holding only subtractFixedPercentage=20 sets that field to 20 and leaves
        // the other three unchanged; a value of the wrong type, such as a String, fails the cast
        // with ClassCastException.
        final Object useFixedValue = map.get("useSubtractFixedPercentage");
        final Object random1Value = map.get("subtractRandomPercentage1");
        final Object random2Value = map.get("subtractRandomPercentage2");
        final Object fixedValue = map.get("subtractFixedPercentage");

        if (useFixedValue != null) {
            setUseSubtractFixedPercentage((Boolean)useFixedValue);
        }

        if (random1Value != null) {
            setSubtractRandomPercentage1((Integer)random1Value);
        }

        if (random2Value != null) {
            setSubtractRandomPercentage2((Integer)random2Value);
        }

        if (fixedValue != null) {
            setSubtractFixedPercentage((Integer)fixedValue);
        }
    }

    @Override
    public void toMap(final Map map) {
        // Writes all four keys as boxed Boolean and Integer values, the types fromMap casts to, so
        // calling toMap and then fromMap restores the same state.
        map.put("useSubtractFixedPercentage", isUseSubtractFixedPercentage());
        map.put("subtractRandomPercentage1", getSubtractRandomPercentage1());
        map.put("subtractRandomPercentage2", getSubtractRandomPercentage2());
        map.put("subtractFixedPercentage", getSubtractFixedPercentage());
    }

    public boolean isUseSubtractFixedPercentage() {
        return this.useSubtractFixedPercentage;
    }

    public int getSubtractRandomPercentage1() {
        return this.subtractRandomPercentage1;
    }

    public int getSubtractRandomPercentage2() {
        return this.subtractRandomPercentage2;
    }

    public int getSubtractFixedPercentage() {
        return this.subtractFixedPercentage;
    }

    public void setUseSubtractFixedPercentage(final boolean useSubtractFixedPercentage) {
        this.useSubtractFixedPercentage = useSubtractFixedPercentage;
    }

    public void setSubtractRandomPercentage1(final int subtractRandomPercentage1) {
        this.subtractRandomPercentage1 = subtractRandomPercentage1;
    }

    public void setSubtractRandomPercentage2(final int subtractRandomPercentage2) {
        this.subtractRandomPercentage2 = subtractRandomPercentage2;
    }

    public void setSubtractFixedPercentage(final int subtractFixedPercentage) {
        this.subtractFixedPercentage = subtractFixedPercentage;
    }
}
