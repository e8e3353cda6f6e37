/*
 * Holds one int setting, showLastCharsValue, initialised from DefaultValues.SHOW_LAST_CHARS_VALUE,
 * and reads and writes it in a map under the matching key.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class ShowLastCharsInfo implements DMConfigurationInfo {
    private int showLastCharsValue = DefaultValues.SHOW_LAST_CHARS_VALUE;

    public ShowLastCharsInfo() { }

    public int getShowLastCharsValue() {
        return showLastCharsValue;
    }

    public void setShowLastCharsValue(int showLastCharsValue) {
        this.showLastCharsValue = showLastCharsValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShowLastCharsInfo)) return false;

        ShowLastCharsInfo that = (ShowLastCharsInfo) o;

        return showLastCharsValue == that.showLastCharsValue;
    }

    @Override
    public void fromMap(Map map) {

        Object numberObj = map.get("showLastCharsValue");

        if (numberObj != null) {
            // The map value must be an Integer for this cast. An absent key leaves the field as it
            // was.
            setShowLastCharsValue((Integer)numberObj);
        }

    }

    /**
     * Writes this configuration into the given map.
     *
     * @param map the map to populate.
     */
    @Override
    public void toMap(Map map) {
        map.put("showLastCharsValue",getShowLastCharsValue());
    }

}
