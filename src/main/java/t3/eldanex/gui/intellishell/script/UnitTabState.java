package t3.eldanex.gui.intellishell.script;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved state of a unit tab that round-trips through a plain map using fixed string keys.
 */
class UnitTabState {
    /**
     * Map stored under the "unitMap" key
     */
    Map unitMap;
    /**
     * Number of the unit, stored under the "unitNumber" key
     */
    int unitNumber;
    /**
     * Whether the unit tab is open, stored under the "isUnitOpen" key
     */
    boolean unitOpen;
    /**
     * Whether the unit tab is selected, stored under the "isTabSelected" key
     */
    boolean tabSelected;

    /**
     * Constructor function responsible for instantiating the values that are saved for a unit tab.
     *
     * @param previousUnitMap       The map of the unit
     * @param previousNumber        The number of the unit
     * @param lastUnitTabState      A boolean that contains if the unit tab was open
     * @param lastUnitTabSelection  A boolean that contains if the unit tab was selected
     */
    public UnitTabState(Map previousUnitMap, int previousNumber, boolean lastUnitTabState, boolean lastUnitTabSelection) {
        this.unitMap = previousUnitMap;
        this.unitNumber = previousNumber;
        this.unitOpen = lastUnitTabState;
        this.tabSelected = lastUnitTabSelection;
    }

    /**
     * Return a map with key: value pairs that contains the unit map, unit number,
     * unit tab state and tab selection
     * @return  A map containing the saved values
     */
    public Map toMap() {
        Map result = new HashMap();
        result.put("unitMap", this.unitMap);
        // Values are boxed so fromMap can cast them back with the same types.
        result.put("unitNumber", Integer.valueOf(this.unitNumber));
        result.put("isUnitOpen", Boolean.valueOf(this.unitOpen));
        result.put("isTabSelected", Boolean.valueOf(this.tabSelected));
        return result;
    }

    /**
     * Create and return an instance of the object by obtaining its values from the key-value pairs
     * of the given map.
     * @param map   A map as created by {@link #toMap()}
     * @return      An instance of the object with the values read from the map
     */
    public static UnitTabState fromMap(Map map) {
        Map previousMapOfUnit = (Map) map.get("unitMap");
        // Every key must be present with the matching type; a missing number or flag throws
        // NullPointerException when it is unboxed, and a wrong type throws ClassCastException.
        int numberOfPreviousUnit = ((Integer) map.get("unitNumber")).intValue();
        boolean isUnitOpen = ((Boolean) map.get("isUnitOpen")).booleanValue();
        boolean isTabCurrentlySelected = ((Boolean) map.get("isTabSelected")).booleanValue();

        return new UnitTabState(previousMapOfUnit,
                numberOfPreviousUnit,
                isUnitOpen,
                isTabCurrentlySelected);
    }
}
