package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.OpenConnectionsTreeView;
import t3.eldanex.gui.resources.ConnectionsView;
import app.utils.connman.MongoServerConnection;

/**
 * Builds context-item snapshots from open database connections.
 */
final class ContextItemCollector
{
	// Prevents instances of this class.
	private ContextItemCollector()
	{
	}

	/** Returns every user-visible table from opened connections. */
	static List collectContexts()
	{
		// An empty list is returned when the application window or connections tree is not
		// available.
		ArrayList result = new ArrayList<>();
		OpenConnectionsTreeView connectionsTree = getConnectionsTree();
		if (connectionsTree == null)
		{
			return result;
		}
		List connections = connectionsTree.getConnections();
		for (MongoServerConnection connection : (List<MongoServerConnection>) connections)
		{
			collectConnection(connection, result);
		}
		return result;
	}

	// Obtains the current application connections tree for helper context population.
	private static OpenConnectionsTreeView getConnectionsTree()
	{
		// Any failure while reaching the tree is logged and treated as no connections, so the
		// picker still opens.
		try
		{
			AppWindow appWindow = AppWindow.getInstance();
			if (appWindow == null)
			{
				return null;
			}
			ConnectionsView connectionsView = appWindow.getLayoutManager();
			if (connectionsView == null)
			{
				return null;
			}
			return connectionsView.getTreeView();
		}
		catch (Exception ex)
		{
			Logger.error(ex, "Unable to access OpenConnectionsTree for AI Helper context picker.");
			return null;
		}
	}

	// Appends context items for one connection.
	private static void collectConnection(MongoServerConnection connection, List result)
	{
		// Connections that are not connected are skipped because their databases cannot be listed.
		if (connection == null || !connection.isConnected())
		{
			return;
		}
		List schemas = connection.getDatabaseNames();
		if (schemas == null)
		{
			return;
		}
		for (String schemaName : (List<String>) schemas)
		{
			collectTables(connection, schemaName, result);
		}
	}

	// Adds tables for one schema to the context list.
	private static void collectTables(MongoServerConnection connection, String schemaName, List result)
	{
		// The schema names admin, config and local are skipped in any case and with surrounding
		// spaces.
		if (StringUtils.isBlank(schemaName) || isSystemSchema(schemaName))
		{
			return;
		}
		// Tables come from the cache or are listed from the server, and listing errors are
		// ignored, so a failing schema simply lists no tables.
		List tables;
		try
		{
			tables = connection.getCollectionNames(schemaName, true, true);
		}
		catch (RuntimeException error)
		{
			tables = null;
		}
		if (tables == null || tables.isEmpty())
		{
			return;
		}
		for (String tableName : (List<String>) tables)
		{
			if (StringUtils.isBlank(tableName) || isSystemTable(tableName))
			{
				continue;
			}
			result.add(ContextItem.of(
				connection.getName(),
				connection.getId().toString(),
				schemaName,
				tableName));
		}
	}

	// Returns true for schemas that should never appear as AI collections.
	private static boolean isSystemSchema(String schemaName)
	{
		String value = StringUtils.lowerCase(StringUtils.trimToEmpty(schemaName));
		return value.equals("admin") || value.equals("config") || value.equals("local");
	}

	// Returns true for internal collection names starting with "system.".
	private static boolean isSystemTable(String tableName)
	{
		return StringUtils.trimToEmpty(tableName).startsWith("system.");
	}
}
