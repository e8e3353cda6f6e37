/*
 * Holds a regular expression pattern and its flags text for regex masking, both starting from
 * DefaultValues, and copies them to and from a map under patternValue and flagsValue.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class RegexValueInfo implements DMConfigurationInfo {
    private String patternValue = DefaultValues.PATTERN_VALUE;
    private String flagsValue = DefaultValues.FLAGS_VALUE;
    public RegexValueInfo() {

    }
    public String getPatternValue() {
        return patternValue;
    }

    public void setPatternValue(String patternValue) {
        this.patternValue = patternValue;
    }

    public String getFlagsValue() {
        return flagsValue;
    }

    /**
     * Returns this so calls can be chained, unlike setPatternValue.
     */
    public RegexValueInfo setFlagsValue(String flagsValue) {
        this.flagsValue = flagsValue;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegexValueInfo)) return false;

        RegexValueInfo that = (RegexValueInfo) o;

        // Both fields must be non-null, because equals is called on them.
        return patternValue.equals(that.patternValue) && flagsValue.equals(that.flagsValue);
    }

    @Override
    public void fromMap(Map map) {

        Object patternObj = map.get("patternValue");
        Object flagsObj = map.get("flagsValue");


        // Each key is applied on its own, so a map holding only flagsValue keeps the current
        // pattern.
        if (patternObj != null) {
            setPatternValue((String)patternObj);
        }
        if (flagsObj != null) {
            setFlagsValue((String)flagsObj);
        }
    }

    /**
     * Writes this configuration into the given map.
     *
     * @param map the map to populate.
     */
    @Override
    public void toMap(Map map) {
        map.put("patternValue",getPatternValue());
        map.put("flagsValue",getFlagsValue());
    }
}
