/*
 * Default ServiceFactory: connections come from the MongoConnectionManager singleton wrapped in a
 * DefaultExportSource, paths from a new ExportTarget, and preferences from AiSettingsChecker. The
 * first two create a new object on each call.
 */
package t3.utils.export.task;

import t3.tools.ToolPreferences;
import app.utils.connman.MongoConnectionManager;
import t3.utils.connman.wrapper.DefaultExportSource;
import t3.utils.connman.wrapper.ExportSource;
import t3.utils.settings.AiSettingsChecker;

public class DefaultServiceFactory implements ServiceFactory {

	@Override
	public ExportSource getConnectionProvider() {
		return new DefaultExportSource(MongoConnectionManager.getInstance());
	}

	@Override
	public ExportResolver getPathResolver() {
		return new ExportTarget();
	}

	@Override
	public ToolPreferences getPreferences() {
		return AiSettingsChecker.getPreferences();
	}

}
