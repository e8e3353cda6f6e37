/*
 * Builds a connection group from the data source's connection, database and collection, and opens
 * a data tab in the active tab folder. It then puts the generated pipeline into that editor and
 * tells the tab registry that the active tab changed.
 */
package t3.eldanex.gui.chatGPT.context;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.query.AggregationEditor;
import t3.mcp.tabs.TabRegistry;
import t3.utils.connlist.ConnectionGroup;

/** Opens an Aggregation Editor on the collection an AI Helper pipeline names, with the pipeline in it. */
final class AggregationTabOpener {

	private final AppWindow appWindow;
	private final AppDatabase dataSource;

	AggregationTabOpener(AppWindow appWindow, AppDatabase dataSource) {
		this.appWindow = appWindow;
		this.dataSource = dataSource;
	}

	void open() {
		var group = new ConnectionGroup(dataSource.connection(), dataSource.database(),
				dataSource.collectionName().value(), null);
		AggregationEditor editor = appWindow.openDataTab(appWindow.getTabFolder().getActiveFolder(), group,
				GlobalAiHelper.ID);
		// With no editor it only logs: the pipeline is not set and nothing is broadcast.
		if (editor == null) {
			Logger.error("Failed to open aggregation tab for: {}", dataSource.collectionName().value());
			return;
		}
		editor.setPipelineText(dataSource.queryCode());
		// Runs after the pipeline text is set, so registry listeners see the new tab when it
		// already holds the code.
		TabRegistry.getInstance().broadcastActiveChange();
	}
}
