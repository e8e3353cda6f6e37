package t3.eldanex.gui.tabs;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * Saved form of a collection statistics tab; keys are database and collection, read back by
 * CollectionStatsTab.
 */
public class CollectionStatsTabModel extends CompositeBase {
	public CollectionStatsTabModel() {}

	public CollectionStatsTabModel(Map<String, Object> attributes) {
		super(attributes);
	}

	@Override
	public int getVersion() {
		// The version is stored with the tab's state.
		return 1;
	}

	@Override
	public String getType() {
		// The type name is stored with the session and selects this model when the state is read
		// back.
		return "CollectionStatsTab";
	}

	public CollectionStatsTab createTab(CompositeKind kind) {
		return new CollectionStatsTab(this, kind);
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return createTab(kind);
	}
}
