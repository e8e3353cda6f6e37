package t3.share;

/**
 * Something that can be quick-shared with other users: a saved query or a connection.
 */
public interface ShareResource {

	/** The name the share shows. */
	String getShareName();
}
