package app.utils.connman;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.connection.SqlConnectionDialog;
import t3.veltavio.model.SqlConnection;

/**
 * The saved SQL connections and the connections opened from them. Their descriptors come from
 * the SQL side of the program, which makes them connectable.
 */
public final class SqlConnectionManager extends ConnectionStore {

	static final String FILE_NAME = "sql-connections.xml";

	private static volatile SqlConnectionManager instance;

	private SqlConnectionManager() {
		super(FILE_NAME, SqlConnection::new);
	}

	public static SqlConnectionManager getInstance() {
		// Double-checked locking. The volatile field makes the instance built inside the lock
		// visible to other threads, and the local copy saves a second volatile read on the usual
		// path.
		SqlConnectionManager manager = instance;
		if (manager == null) {
			synchronized (SqlConnectionManager.class) {
				if (instance == null) {
					instance = new SqlConnectionManager();
				}
				manager = instance;
			}
		}
		return manager;
	}

	/** The saved SQL connections. */
	public List<ConnectionDescriptor> getSqlConnectionList() {
		return getConnectionDescriptors();
	}

	@Override
	protected boolean openEditor(Shell shell, ConnectionDescriptor node, List<ConnectionDescriptor> nodes) {
		// Only an SqlConnection gets an editor; any other descriptor returns false without opening
		// a dialog. True only when the dialog closes with OK.
		return node instanceof SqlConnection sql && new SqlConnectionDialog(shell, sql, nodes).open() == Window.OK;
	}
}
