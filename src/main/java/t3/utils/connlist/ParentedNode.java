package t3.utils.connlist;

import t3.model.RestrictionLevel;

/**
 * A tree item that tells its parent item (null at the top).
 */
public interface ParentedNode {

	ColorableItem getParentItem();

	RestrictionLevel getRestrictionLevel();
}
