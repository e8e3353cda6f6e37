package t3.tools;

import java.util.ArrayList;
import java.util.List;

import app.mongo.tools.ConfigurableTool;
import app.mongo.tools.OptionName;
import app.mongo.tools.ToolProcess;
import app.utils.PathOption;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.formatoptions.ExportOptions;

/**
 * One mongodump run against a connection: the tool, the connection it signs in with, the export's
 * options and the read preference it reads with.
 */
public class MongoSession implements ToolOptions {

	private final ConfigurableTool tool;
	private final ConnectionSettings settings;
	private final ExportOptions options;
	private String readPreference;

	MongoSession(ConfigurableTool tool, ConnectionSettings settings, ExportOptions options) {
		this.tool = tool;
		this.settings = settings;
		this.options = options;
	}

	/** Reads with the read preference (a mode such as "secondaryPreferred"); null or blank keeps the tool's. */
	public void configure(String readPreference) {
		this.readPreference = readPreference;
	}

	@Override
	public boolean isSet(OptionName option) {
		// Looks only at the export's options, not at the database, collection or read preference
		// added in start.
		return options.getOption(option).isPresent();
	}

	@Override
	public ToolProcess start() throws Exception {
		List<PathOption> args = new ArrayList<>();
		// The order of the arguments is fixed: database, collection, the export's own options,
		// then the read preference.
		if (options.getDatabaseName() != null) {
			args.add(tool.createOption(OptionName.DB, options.getDatabaseName()));
		}
		if (options.getCollectionName() != null) {
			args.add(tool.createOption(OptionName.COLLECTION, options.getCollectionName()));
		}
		args.addAll(options.getOptions());
		// A null or blank preference adds no option, so the tool reads as it would by default.
		if (readPreference != null && !readPreference.isBlank()) {
			args.add(tool.createOption(OptionName.READ_PREFERENCE, readPreference));
		}
		return tool.newTool(settings).start(args);
	}
}
