package t3.eldanex.gui.query;

/**
 * An aggregate query in a script that could not be read: which collection it ran on (null when
 * not known) and why.
 */
public class AggregateParseError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Being transient, the reader is not serialized: an error read back from a stream has a null
	 * reader.
	 */
	private final transient AggregateQueryReader reader;
	private final String collectionName;

	public AggregateParseError(AggregateQueryReader reader, String collectionName, Throwable cause) {
		// With no cause the message is a fixed text; otherwise it is the cause's message.
		super(cause == null ? "Unable to read the aggregate query" : cause.getMessage(), cause);
		this.reader = reader;
		this.collectionName = collectionName;
	}

	public AggregateQueryReader getReader() {
		return reader;
	}

	public String getCollectionName() {
		return collectionName;
	}
}
