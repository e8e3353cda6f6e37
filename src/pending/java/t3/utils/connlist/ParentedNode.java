package t3.utils.connlist;

/**
 * A tree item that tells its parent item (null at the top).
 */
public interface ParentedNode {

	ColorableItem getParentItem();
}
