/*
 * Keeps one settings object per technique, and all() lists them in a fixed order that drives
 * toMap, fromMap, copy and equals. toMap lets each object write its own keys into one shared map.
 * fromMap starts from new objects, so any keys the map lacks leave those objects at their initial
 * values.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of every technique for one field, so switching technique keeps each one's settings.
 * All are stored in one flat map, each under keys of its own.
 */
public class MaskingConfiguration {

    private final NumericSubstitutionInfo numericSubstitution = new NumericSubstitutionInfo();
    private final RandomDateInfo randomDate = new RandomDateInfo();
    private final SubtractNumericValueInfo subtractNumericValue = new SubtractNumericValueInfo();
    private final RegexValueInfo regexValue = new RegexValueInfo();
    private final ShowFirstCharsInfo showFirstChars = new ShowFirstCharsInfo();
    private final ShowLastCharsInfo showLastChars = new ShowLastCharsInfo();
    private final SubstitutionStringInfo substitutionString = new SubstitutionStringInfo();

    /**
     * A technique's settings left out of this list would be neither saved, loaded, copied nor
     * compared.
     */
    private List<DMConfigurationInfo> all() {
        return List.of(numericSubstitution, randomDate, subtractNumericValue, regexValue, showFirstChars,
                showLastChars, substitutionString);
    }

    public NumericSubstitutionInfo getNumericSubstitution() {
        return numericSubstitution;
    }

    public RandomDateInfo getRandomDate() {
        return randomDate;
    }

    public SubtractNumericValueInfo getSubtractNumericValue() {
        return subtractNumericValue;
    }

    public RegexValueInfo getRegexValue() {
        return regexValue;
    }

    public ShowFirstCharsInfo getShowFirstChars() {
        return showFirstChars;
    }

    public ShowLastCharsInfo getShowLastChars() {
        return showLastChars;
    }

    public SubstitutionStringInfo getSubstitutionString() {
        return substitutionString;
    }

    public Map toMap() {
        Map map = new HashMap();
        for (DMConfigurationInfo info : all()) {
            info.toMap(map);
        }
        return map;
    }

    /**
     * For example, a map holding only one technique's keys fills that object and leaves the other
     * six at their initial values.
     */
    public static MaskingConfiguration fromMap(Map map) {
        MaskingConfiguration configuration = new MaskingConfiguration();
        for (DMConfigurationInfo info : configuration.all()) {
            info.fromMap(map);
        }
        return configuration;
    }

    /**
     * The copy is as independent as the map form makes it, since it is rebuilt from the values
     * written out.
     */
    public MaskingConfiguration copy() {
        return fromMap(toMap());
    }

    @Override
    public boolean equals(Object o) {
        // List equality compares each settings object with its counterpart in the same position.
        return o instanceof MaskingConfiguration other && all().equals(other.all());
    }

    @Override
    public int hashCode() {
        // The value is the same for every instance, which keeps it consistent with equals whatever
        // the settings hold.
        return MaskingConfiguration.class.hashCode();
    }
}
