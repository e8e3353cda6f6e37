/*
 * Holds a unit's saved map, its number, and its open and tab-selected flags, and converts them to
 * and from a map with fixed keys.
 */
package t3.eldanex.gui.model2;

import java.util.HashMap;
import java.util.Map;

class UnitState {
	Map unitMap;
	int unitNumber;
	boolean unitOpen;
	boolean tabSelected;
	
	public UnitState(Map unitMap, int unitNumber, boolean unitOpen, boolean tabSelected ) {
		
		this.unitMap = unitMap;
		this.unitNumber = unitNumber;
		this.unitOpen = unitOpen;
		this.tabSelected = tabSelected; 

		
	}
	
	public Map toMap() {
		Map map = new HashMap();
		map.put("unitMap", unitMap);
		map.put("unitNumber", unitNumber);
		map.put("isUnitOpen", unitOpen);
		map.put("isTabSelected", tabSelected);

		return map;
	}
	
	public static UnitState fromMap(Map map) {
		Map unitMap = (Map) map.get("unitMap");
		// These casts unbox, so a missing unitNumber, isUnitOpen or isTabSelected entry throws
		// NullPointerException.
		int unitNumber = (int) map.get("unitNumber");
		boolean unitOpen = (boolean) map.get("isUnitOpen");
		boolean tabSelected = (boolean) map.get("isTabSelected");

		return new UnitState(unitMap, unitNumber, unitOpen, tabSelected);
	}
}
