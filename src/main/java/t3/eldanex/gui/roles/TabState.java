package t3.eldanex.gui.roles;

import java.util.Map;

import app.eldanex.gui.DatabaseInfoBar;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/** Saved state of a {@link RolesTab}: its database and info bar. The type "RolesTab" is stored. */
public class TabState extends CompositeBase {

	public TabState() {
	}

	public TabState(Map map) {
		super(map);
	}

	@Override
	public int getVersion() {
		// Stored with the state.
		return 1;
	}

	@Override
	public String getType() {
		// Saved state carries this type string rather than the class name.
		return "RolesTab";
	}

	public void setInfoBar(DatabaseInfoBar infoBar) {
		// The info bar's own state is nested as a map under the key DatabaseInfoBar chooses.
		put(DatabaseInfoBar.getSubordinateStateKey(), infoBar.saveState().toMap());
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		// Restoring builds a RolesTab from this state.
		return new RolesTab(this, kind);
	}
}
