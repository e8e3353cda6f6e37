package t3.tools;

import java.util.Map;

import app.mongo.tools.ConfigurableTool;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.formatoptions.ExportOptions;
import t3.utils.settings.AiSettingsChecker;

/**
 * What a mongodump export runs with: the tool, the export's options, and the preferences the
 * export reads (stored in the program's settings; a preference not stored has its default).
 */
public class DumpSettings {

	/** The defaults of the preferences an export reads. */
	private static final Map<String, Object> DEFAULTS = Map.of("isLocalExcludedFromFullExport", Boolean.TRUE);

	private final ConfigurableTool tool;
	private final ExportOptions options;

	public DumpSettings(ConfigurableTool tool, ExportOptions options) {
		this.tool = tool;
		this.options = options;
	}

	/** The stored preference when it has the type, else its default (null for an unknown key). */
	public Object get(String key, Class type) {
		Object value = AiSettingsChecker.getInstance().getValue(key);
		// A stored value of another type counts as unset. For example, a String "true" under
		// isLocalExcludedFromFullExport gives the default Boolean.TRUE.
		return type.isInstance(value) ? value : DEFAULTS.get(key);
	}

	/** A run of the tool against the connection. */
	public MongoSession createSession(ConnectionSettings settings) {
		return new MongoSession(tool, settings, options);
	}
}
