package t3.utils.mongo;

/**
 * The services that work on the data of open MongoDB connections; the connection itself is given
 * to each call.
 */
public class MongoConnection {

	/**
	 * One instance serves all callers; it holds no state of its own.
	 */
	private final DocumentOperations documentOperations = new DocumentOperations();

	public DocumentOperations getDocumentOperations() {
		return documentOperations;
	}
}
