package t3.utils.connman.storage;

import t3.utils.connman.reporting.ErrorReporter;
import t3.utils.crypto.MasterKey;

/**
 * The saved SQL connections as the encryption settings see them: their list file, its old copies,
 * and the secrets they hold.
 */
public class ConnectionStore {

	private final ConnectionFiles files;

	public ConnectionStore() {
		// Without a reporter, failures are only logged.
		this(null);
	}

	public ConnectionStore(ErrorReporter reporter) {
		// true selects the SQL connection list.
		this.files = new ConnectionFiles(reporter, true);
	}

	public boolean hasFiles() {
		return files.hasFiles();
	}

	public void convertPasswords(MasterKey oldKey, MasterKey newKey) {
		files.convertPasswords(oldKey, newKey);
	}

	public void deleteFiles() {
		files.deleteFiles();
	}
}
