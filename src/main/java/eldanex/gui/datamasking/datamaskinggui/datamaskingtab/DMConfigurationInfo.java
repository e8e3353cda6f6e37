package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

/**
 * The settings of one masking technique, stored under keys of their own in a field's configuration
 * map.
 */
public interface DMConfigurationInfo {

    /** Reads the keys present in the map; absent keys keep their current values. */
    void fromMap(Map map);

    /** Writes every setting into the map. */
    void toMap(Map map);
}
