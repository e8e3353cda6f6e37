package t3.eldanex.gui.storedfunctions;

import java.util.Map;

import app.eldanex.gui.DatabaseInfoBar;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * Saved state of a {@link FunctionManagerPanel}: its database, its info bar and its open function
 * tabs. The type "StoredJSManager" is stored with the session.
 */
public class FunctionMemento extends CompositeBase {

	public FunctionMemento() {
	}

	public FunctionMemento(Map map) {
		super(map);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getType() {
		// The type name is stored with the session and selects this class when the state is read
		// back; changing it breaks that link for states already stored.
		return "StoredJSManager";
	}

	/** Keeps the state of the panel's info bar. */
	public void setInfoBar(DatabaseInfoBar infoBar) {
		// The info bar's state goes in as a plain map under the key DatabaseInfoBar names.
		put(DatabaseInfoBar.getSubordinateStateKey(), infoBar.saveState().toMap());
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return new FunctionManagerPanel(this, kind);
	}
}
