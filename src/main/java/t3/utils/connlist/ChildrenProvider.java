package t3.utils.connlist;

import java.util.List;

/**
 * A tree item that knows its own children.
 */
public interface ChildrenProvider {

	List getChildItems();

	/**
	 * Returns the same list as getChildItems unless an implementer overrides it.
	 */
	default List getChildNodes() {
		return getChildItems();
	}
}
