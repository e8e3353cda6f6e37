package t3.eldanex.gui.query;

import app.utils.connman.MongoServerConnection;
import t3.utils.state.CompositeKind;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * An Aggregation Editor built back from its saved state ({@link AggregationStageEditorFactory}): it
 * shows the saved stages at once and takes its connection when that connection is open again.
 */
public class AggregationStageEditor extends AggregationEditor {

	AggregationStageEditor(AggregationStageEditorFactory state, CompositeKind kind) {
		super((DTabFolder) kind.get("parent"), 0, null, (String) state.get("database"),
				(String) state.get("collection"), (TabItem) kind.get("tabItem"));
		// The saved stages are restored before the connection, whose callback runs only when that
		// connection is open again, so the stages show first.
		restoreStages(state);
		prepareRestore();
		restoreConnection(state, (MongoServerConnection connection) -> sourceSelector = new t3.utils.connlist.ConnectionGroup(
				connection, getDatabaseName(), getCollectionName(), null));
	}
}
