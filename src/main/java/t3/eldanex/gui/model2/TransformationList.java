/*
 * Wraps a list of transformations and converts it to and from a map whose "transformations" entry
 * lists each transformation's own map, in order.
 */
package t3.eldanex.gui.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.model2.transform.Transformation;

public class TransformationList {

	List transformations = new ArrayList();
	
	public TransformationList() {}
	/**
	 * Keeps the given list itself, so later add calls also change the caller's list.
	 */
	public TransformationList(List transformations) {
		super();
		this.transformations = transformations;
	}

	public List getTransformations() {
		return transformations;
	}
	
	
	public void add(Transformation transformation) {
		transformations.add(transformation);
	}
	
	public Map toMap() {
		Map map = new HashMap();
		List tList = new ArrayList();
		
		for(Transformation t  : (List<Transformation>)transformations) {
			tList.add(t.toMap());
		}
		
		map.put("transformations", tList);
		return map;
	}	
	/**
	 * Transformation.fromMap rebuilds each entry; a missing "transformations" entry makes the loop
	 * throw NullPointerException.
	 */
	public static TransformationList fromMap(Map map) {
		List tList = (List) map.get("transformations");
		List transformations = new ArrayList();
		for(Map m : (List<Map>)tList) {
			transformations.add(Transformation.fromMap(m));
		}
		return new TransformationList(transformations);
	}
	


}
