package t3.eldanex.gui.index;

import java.util.Map;

import app.eldanex.gui.DatabaseInfoBar;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * Saved state of an {@link IndexManagerTab}: database, collection, the index it was opened for,
 * the selected and expanded indexes and whether the collection is a time series. The type
 * "IndexManagerTab" is stored.
 */
public class ChatTranscript extends CompositeBase {

	public ChatTranscript() {
	}

	public ChatTranscript(Map map) {
		super(map);
	}

	@Override
	public int getVersion() {
		// Written with the saved state.
		return 1;
	}

	@Override
	public String getType() {
		// Ties this saved state to IndexManagerTab, which createRestorable builds from it.
		return "IndexManagerTab";
	}

	/** Keeps the state of the tab's info bar. */
	public void addChild(DatabaseInfoBar infoBar) {
		// The info bar's state is kept as a map under its own key.
		put(DatabaseInfoBar.getSubordinateStateKey(), infoBar.saveState().toMap());
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return new IndexManagerTab(this, kind);
	}
}
