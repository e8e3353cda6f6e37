package t3.share.queries;

/**
 * Where a saved query of the tree comes from: the user's own store or a shared folder.
 */
public interface ItemSource {

	/**
	 * Name of the store or shared folder the item comes from.
	 */
	String getName();
}
