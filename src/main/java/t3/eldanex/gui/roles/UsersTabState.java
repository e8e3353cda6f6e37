package t3.eldanex.gui.roles;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/** Saved state of a {@link UsersTab}: its database and connection. The type "UsersTab" is stored. */
public class UsersTabState extends CompositeBase {

	public UsersTabState() {
	}

	/**
	 * Restores a saved state from its map of values.
	 */
	public UsersTabState(Map map) {
		super(map);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getType() {
		return "UsersTab";
	}

	/**
	 * Builds a UsersTab from this state and the kind it is restored into.
	 */
	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return new UsersTab(this, kind);
	}
}
