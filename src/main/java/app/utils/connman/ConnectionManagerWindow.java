package app.utils.connman;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.AiSettingsChecker;

/**
 * The Connection Manager (File > Connect): the saved connections of one store, to connect to one
 * of them and to create, edit, delete, duplicate, import and export them and their folders.
 */
public class ConnectionManagerWindow extends AbstractConnectionManager {

	private final ConnectionStore store;

	public ConnectionManagerWindow(Shell shell, ConnectionStore store) {
		super(shell);
		this.store = store;
		setTitle(isSql() ? "SQL Connection Manager" : "Connection Manager");
		setBoundsKey(isSql() ? "sqlConnectionManager" : "connectionManager");
	}

	private boolean isSql() {
		// Any store that is not the MongoDB manager counts as SQL, so the title, bounds key and
		// both settings keys take their SQL variants.
		return !(store instanceof MongoConnectionManager);
	}

	@Override
	protected FilterPanel createConnectionTree(Composite container) {
		return new FilterPanel(container, store);
	}

	@Override
	protected ConnectionStore getManager() {
		return store;
	}

	@Override
	protected String getStorageKey() {
		return isSql() ? "sqlConnectionManagerExpanded" : "connectionManagerExpanded";
	}

	private String columnWidthsKey() {
		return isSql() ? "sqlConnectionManagerColumns" : "connectionManagerColumns";
	}

	@Override
	protected void saveSettings(Map<String, Integer> widths, AiSettingsChecker settings) {
		// Stored as a copy, so later changes to the caller's map do not alter what was put into
		// the settings.
		settings.putValue(columnWidthsKey(), new HashMap<>(widths));
	}

	/** The stored widths by column title (numbers come back from the settings file as any Number). */
	@Override
	protected Map<String, Integer> loadColumnWidths(AiSettingsChecker settings) {
		Map<String, Integer> widths = new HashMap<>();
		// A missing or non-map value gives an empty map. Keys become text through String.valueOf,
		// and entries whose width is not a number are skipped.
		if (settings.getValue(columnWidthsKey()) instanceof Map<?, ?> stored) {
			stored.forEach((title, width) -> {
				if (width instanceof Number number) {
					// intValue drops any fraction, so a stored 120.7 comes back as 120.
					widths.put(String.valueOf(title), number.intValue());
				}
			});
		}
		return widths;
	}
}
