/*
 * Holds the single double used for numeric substitution, starting from
 * DefaultValues.NUMERIC_SUBSTITUTION_VALUE, and copies it to and from a map under the key
 * numericSubstitutionValue.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class NumericSubstitutionInfo implements DMConfigurationInfo {

    private double numericSubstitutionValue = DefaultValues.NUMERIC_SUBSTITUTION_VALUE;

    public NumericSubstitutionInfo() { }

    public double getNumericSubstitutionValue() {
        return numericSubstitutionValue;
    }

    public void setNumericSubstitutionValue(double numericSubstitutionValue) {
        this.numericSubstitutionValue = numericSubstitutionValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NumericSubstitutionInfo)) return false;

        NumericSubstitutionInfo that = (NumericSubstitutionInfo) o;

        // Compared with == on the primitive double, so a NaN value never equals itself.
        return numericSubstitutionValue == that.numericSubstitutionValue;
    }

    @Override
    public void fromMap(Map map) {

        Object numberObj = map.get("numericSubstitutionValue");

        if (numberObj != null) {
            // The cast requires a Double in the map. A missing key leaves the current value
            // unchanged.
            setNumericSubstitutionValue((Double)numberObj);
        }

    }

    /**
     * Writes this configuration into the given map.
     *
     * @param map the map to populate.
     */
    @Override
    public void toMap(Map map) {
        map.put("numericSubstitutionValue",getNumericSubstitutionValue());
    }

}
