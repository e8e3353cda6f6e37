/*
 * Holds one int setting, showFirstCharsValue, starting from DefaultValues.SHOW_FIRST_CHARS_VALUE,
 * and copies it to and from a map under the same key.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class ShowFirstCharsInfo implements DMConfigurationInfo {
    private int showFirstCharsValue = DefaultValues.SHOW_FIRST_CHARS_VALUE;

    public ShowFirstCharsInfo() { }

    public int getShowFirstCharsValue() {
        return showFirstCharsValue;
    }

    public void setShowFirstCharsValue(int showFirstCharsValue) {
        this.showFirstCharsValue = showFirstCharsValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShowFirstCharsInfo)) return false;

        ShowFirstCharsInfo that = (ShowFirstCharsInfo) o;

        return showFirstCharsValue == that.showFirstCharsValue;
    }

    @Override
    public void fromMap(Map map) {

        Object numberObj = map.get("showFirstCharsValue");

        if (numberObj != null) {
            // The cast requires an Integer, so a Long or Double stored under this key throws
            // ClassCastException. A missing key keeps the current value.
            setShowFirstCharsValue((Integer)numberObj);
        }

    }

    /**
     * Writes this configuration into the given map.
     *
     * @param map the map to populate.
     */
    @Override
    public void toMap(Map map) {
        map.put("showFirstCharsValue",getShowFirstCharsValue());
    }

}
