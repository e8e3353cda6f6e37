package t3.tools;

/**
 * Hears what the log lines of a mongodump run report.
 */
public interface OutputLineListener {

	/** A collection is being written to the target (a file, or "archive"). */
	void onCollectionStart(String database, String collection, String target);

	/**
	 * done of total documents so far, for example 101 of 200.
	 */
	void onCollectionProgress(String database, String collection, long done, long total);

	/**
	 * documents is the count the done line reports.
	 */
	void onCollectionDone(String database, String collection, long documents);

	void onUsersAndRolesDone(String database);

	/**
	 * entries is the count of oplog entries dumped.
	 */
	void onOplogDone(long entries);

	/** The run failed with the error. */
	void onFailed(String error);

	/** Any other line, without its time stamp. */
	void onMessage(String message);
}
