/*
 * Holds the substitution string, starting from DefaultValues.SUBSTITUTION_STRING_VALUE, and copies
 * it to and from a map under substitutionStringValue.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

/**
 * Configuration of the substitution string.
 */

public class SubstitutionStringInfo implements DMConfigurationInfo {

    private String substitutionStringValue = DefaultValues.SUBSTITUTION_STRING_VALUE;

    public SubstitutionStringInfo() { }

    public String getSubstitutionStringValue() {
        return substitutionStringValue;
    }

    public void setSubstitutionStringValue(String substitutionStringValue) {
        this.substitutionStringValue = substitutionStringValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SubstitutionStringInfo)) return false;

        SubstitutionStringInfo that = (SubstitutionStringInfo) o;

        // The stored string must be non-null, since equals is called on it; after
        // setSubstitutionStringValue(null) this line throws.
        return substitutionStringValue.equals(that.substitutionStringValue);
    }

    @Override
    public void fromMap(Map map) {

        Object suppressString = map.get("substitutionStringValue");

        // Only a value present in the map replaces the current string.
        if (suppressString != null) {
            setSubstitutionStringValue((String)suppressString);
        }

    }

    /**
     * Writes this configuration into the given map.
     *
     * @param map the map to populate.
     */
    @Override
    public void toMap(Map map) {
        map.put("substitutionStringValue",getSubstitutionStringValue());
    }

}
