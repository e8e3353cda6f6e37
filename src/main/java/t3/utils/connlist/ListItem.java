package t3.utils.connlist;

/**
 * An item listed below a collection that stands for something of the collection (such as a search
 * index): the database it is in and the tree item whose state (colour, lock) it shows.
 */
public interface ListItem {

	DatabaseNode getDatabase();

	/**
	 * The item whose colour and lock this one shows, rather than its own.
	 */
	ColorableItem getColorable();
}
