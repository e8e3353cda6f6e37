package t3.utils.connlist;

/**
 * A tree item that shows the state (colour, lock) of another item, such as a folder of a
 * collection showing the collection's.
 */
public interface StateTargetProvider {

	ColorableItem getStateTarget();
}
