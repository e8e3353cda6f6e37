package t3.utils.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.ConnectionSettings;
import t3.mongotools.MongoToolsInfo;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.settings.AiSettingsChecker;

/**
 * Finds the MongoDB tools (mongodump, mongorestore) a connection runs with: the connection's own
 * tool settings, else the tools folder of the preferences. When one is missing the user is told
 * where to set it, and the result is null.
 */
public class ToolFinder {

	private final AiSettingsChecker settings;

	public ToolFinder(AiSettingsChecker settings) {
		this.settings = settings;
	}

	/**
	 * Looks the tools up on the calling thread (the message, if any, is shown there) and returns the
	 * finished result: the tools, or null when one of them was not found.
	 */
	public CompletableFuture<MongoToolsInfo> find(Shell shell, ConnectionSettings connection) {
		// The connection's own tools are used only when it opts out of the global settings;
		// without a connection only the preferences count.
		boolean own = connection != null && !connection.isUseGlobalMongoToolSettings();
		ToolBinary mongodump = find(own ? connection.getMongodumpToolV2() : null, "mongodump");
		ToolBinary mongorestore = find(own ? connection.getMongorestoreToolV2() : null, "mongorestore");
		List<String> missing = new ArrayList<>();
		if (mongodump == null) {
			missing.add("mongodump");
		}
		if (mongorestore == null) {
			missing.add("mongorestore");
		}
		// Both names go into one message, e.g. "mongodump and mongorestore could not be found".
		if (!missing.isEmpty()) {
			MessageDialogs.showErrorDialog(shell, "MongoDB tools not found", String.join(" and ", missing)
					+ " could not be found. Set the MongoDB tools folder in the preferences, or the tools of the connection"
					+ (connection == null ? "" : " '" + connection.getName() + "'") + ".");
			// The user has already been told; callers must treat a null result as "not found".
			return CompletableFuture.completedFuture(null);
		}
		return CompletableFuture.completedFuture(new MongoToolsInfo(mongodump, mongorestore));
	}

	/**
	 * An own tool that is no longer executable falls back to the preferences folder instead of
	 * failing.
	 */
	private ToolBinary find(ToolBinary own, String name) {
		if (own != null && own.exists()) {
			return own;
		}
		return settings.findTool(name);
	}
}
